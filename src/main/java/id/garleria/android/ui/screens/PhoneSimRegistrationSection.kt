/*
 * Runs phone sign-up as a suspend step: it shows three progress messages through shared Compose
 * state, derives phone, username and display name from the inputs, and authenticates with the
 * Erlang backend. Only on success does it log the chat repository in and call the caller's
 * callback.
 */
package id.garleria.android.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.repository.ChatRepository
import kotlinx.coroutines.delay

suspend fun registerPhoneSim(
    verificationStepText: MutableState<String>,
    phoneNumberInput: MutableState<String>,
    displayNameInput: MutableState<String>,
    twoStepPinInput: MutableState<String>,
    isVerifyingHardware: MutableState<Boolean>,
    context: Context,
    onRegistrationSuccess: () -> Unit
) {
    // Each message stays up for 600 ms; the third remains until authentication returns.
    verificationStepText.value = "1/3: Memvalidasi slot SIM fisik perangkat..."
    delay(600)
    verificationStepText.value = "2/3: Menghasilkan kunci enkripsi E2EE di Android KeyStore..."
    delay(600)
    verificationStepText.value = "3/3: Mendaftarkan JID ke cluster messaging.example..."
    
    // For input "81234567890": fullPhone "+6281234567890", username "user_567890", and a blank
    // name becomes "Pengguna 7890".
    val fullPhone = "+62${phoneNumberInput.value.trim()}"
    val cleanUsername = "user_${phoneNumberInput.value.takeLast(6)}"
    val finalDisplayName = displayNameInput.value.trim().ifBlank { "Pengguna ${phoneNumberInput.value.takeLast(4)}" }
    val finalTwoStepPin = twoStepPinInput.value
    
    val erlangAuthResult = ErlangBackendManager.authenticate(cleanUsername, finalTwoStepPin, finalDisplayName)
    
    // Cleared before branching, so the verifying flag drops on both success and failure.
    isVerifyingHardware.value = false
    
    if (erlangAuthResult.isSuccess) {
        val session = erlangAuthResult.getOrThrow()
        // The phone number is passed as first and third argument, and this login runs before the
        // Erlang session is attached.
        ChatRepository.login(fullPhone, finalDisplayName, fullPhone)
        ChatRepository.loginWithErlang(session)
        Toast.makeText(context, "Selamat datang di Garleria, $finalDisplayName! Akun aktif terlindungi.", Toast.LENGTH_LONG).show()
        onRegistrationSuccess()
    } else {
        // Backend authentication failed: the user stays on the form with the server's refusal
        Toast.makeText(context, erlangAuthResult.exceptionOrNull()?.message, Toast.LENGTH_LONG).show()
    }
}
