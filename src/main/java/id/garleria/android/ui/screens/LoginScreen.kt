/*
 * Implements the e-mail sign-in screen and the phone-number registration dialog. The form keeps
 * its fields and the pending-OTP values in MutableState holders owned by LoginScreen. It passes
 * the holders, not their values, to loginSubmit, so anything written to them there is read by the
 * OTP dialog. That dialog is composed whenever showOtpDialog is true and hands the same holders to
 * verifyOtp. Both submissions set their busy flag before launching on the main dispatcher, which
 * disables their button at the next recomposition. RegistrationDialog detects the first SIM slot
 * once when it appears and passes its own field holders to registerPhoneSim.
 */
package id.garleria.android.ui.screens

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.TokenStore
import id.garleria.android.ui.components.registrationDialogDelay
import id.garleria.android.ui.components.registrationDialogDelayAfterSubmit
import id.garleria.android.ui.theme.GarleriaPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sign-in by e-mail and password (an unknown e-mail is registered and verified with a mailed OTP),
 * or registration by phone number with the device's SIM.
 */
@Composable
fun LoginScreen(onNavigateBack: () -> Unit, onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    // The fragments show toasts and navigate, so they run on the main thread (also in a test, whose
    // composition runs effects on its own dispatcher)
    val scope = rememberCoroutineScope()
    // The API client, token store and socket client are created or fetched once per composition
    // and shared by the e-mail and OTP submissions.
    val apiClient = remember { GarleriaApiClient() }
    val tokenStore = remember { TokenStore(context) }
    val wsClient = remember { GarleriaWebSocketClient.getInstance() }
    val displayNameInput = remember { mutableStateOf("") }
    val usernameInput = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // These three hold the credentials awaiting e-mail verification between the login submission
    // and the OTP dialog; LoginScreen itself reads only pendingOtpEmail, to name the address in
    // the dialog.
    val pendingOtpEmail = remember { mutableStateOf("") }
    val pendingOtpPassword = remember { mutableStateOf("") }
    val pendingOtpDisplayName = remember { mutableStateOf("") }
    val showOtpDialog = remember { mutableStateOf(false) }
    var showRegistrationDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("GARLERIA", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = GarleriaPrimary)
        Text("Masuk atau daftar dengan email", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The display name is optional: the button's enabled check tests only the e-mail and the
        // password.
        LoginField(displayNameInput, "Nama Tampilan (opsional)", "login_display_name")
        LoginField(usernameInput, "Email", "login_email", KeyboardType.Email)
        LoginField(password, "Kata Sandi", "login_password", KeyboardType.Password)
        // isLoading turns true before the coroutine starts, so the button is disabled from the
        // next recomposition; LoginScreen never sets it back to false itself, and the holder is
        // passed to loginSubmit.
        Button(
            onClick = {
                isLoading.value = true
                scope.launch(Dispatchers.Main) {
                    loginSubmit(apiClient, password.value, tokenStore, wsClient, context, onLoginSuccess, displayNameInput,
                        usernameInput, isLoading, pendingOtpEmail, pendingOtpPassword, pendingOtpDisplayName, showOtpDialog)
                }
            },
            enabled = usernameInput.value.isNotBlank() && password.value.isNotBlank() && !isLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary),
            modifier = Modifier.fillMaxWidth().testTag("login_submit")
        ) {
            // While busy, the button shows an 18 dp spinner instead of its label.
            if (isLoading.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Masuk")
        }
        TextButton(onClick = { showRegistrationDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Daftar dengan Nomor HP (SIM)")
        }
    }

    // The OTP dialog's own state is remembered inside this if-block, so closing the dialog
    // discards the typed code, the error and the verifying flag, and reopening it starts empty.
    if (showOtpDialog.value) {
        val otpCode = remember { mutableStateOf("") }
        var otpError by remember { mutableStateOf<String?>(null) }
        var verifying by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showOtpDialog.value = false },
            title = { Text("Verifikasi Email") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Masukkan kode OTP yang dikirim ke ${pendingOtpEmail.value}")
                    // NumberPassword makes LoginField mask the code like a password while offering
                    // a numeric keyboard.
                    LoginField(otpCode, "Kode OTP", "otp_code", KeyboardType.NumberPassword)
                    otpError?.let { Text("Verifikasi gagal: $it", color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        verifying = true
                        scope.launch(Dispatchers.Main) {
                            // The code is trimmed before sending; the callback clears otpError on
                            // success and otherwise stores the message that is shown in the error
                            // colour above.
                            verifyOtp(apiClient, otpCode.value.trim(), { ok, message -> otpError = if (ok) null else message },
                                tokenStore, wsClient, context, onLoginSuccess, pendingOtpEmail, showOtpDialog,
                                pendingOtpDisplayName, pendingOtpPassword)
                            // verifying is reset only after verifyOtp returns, so the Verifikasi
                            // button stays disabled for the whole call.
                            verifying = false
                        }
                    },
                    enabled = otpCode.value.isNotBlank() && !verifying,
                    modifier = Modifier.testTag("otp_verify")
                ) { Text("Verifikasi") }
            },
            dismissButton = { TextButton(onClick = { showOtpDialog.value = false }) { Text("Batal") } }
        )
    }

    // A successful phone registration ends in the same onLoginSuccess callback as the e-mail path.
    if (showRegistrationDialog) {
        RegistrationDialog(onDismiss = { showRegistrationDialog = false }, onRegistered = onLoginSuccess)
    }
}

@Composable
private fun LoginField(
    state: MutableState<String>,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    prefix: String? = null
) {
    // Masking follows the keyboard type: Password and NumberPassword fields are drawn as dots, and
    // every other type is shown in clear text.
    val secret = keyboardType == KeyboardType.Password || keyboardType == KeyboardType.NumberPassword
    // A null prefix passes null, so no prefix slot is drawn; a given prefix is only decoration and
    // never becomes part of state.value.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        prefix = prefix?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/** Registration by phone number: shows the detected SIM, then registers the number with its two-step PIN. */
@Composable
private fun RegistrationDialog(onDismiss: () -> Unit, onRegistered: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val verificationStepText = remember { mutableStateOf("") }
    val phoneNumberInput = remember { mutableStateOf("") }
    val displayNameInput = remember { mutableStateOf("") }
    val twoStepPinInput = remember { mutableStateOf("") }
    val isVerifyingHardware = remember { mutableStateOf(false) }
    var simCard by remember { mutableStateOf<DetectedSimCard?>(null) }
    // LaunchedEffect(Unit) runs once each time the dialog enters composition; until its block
    // assigns simCard, the status line reads "Mendeteksi kartu SIM...".
    LaunchedEffect(Unit) { registrationDialogDelay { simCard = detectSimCard(context) } }

    // The Daftar button needs a non-blank phone number and PIN, and no request in progress; the
    // display name may stay empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Daftar dengan Nomor HP") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // slotIndex is zero-based, so slot 0 is shown as "SIM 1: " plus the carrier, with
                // " (belum siap)" appended when the SIM is not ready.
                Text(simCard?.let { "SIM ${it.slotIndex + 1}: ${it.carrierName}" + if (it.isReady) "" else " (belum siap)" }
                    ?: "Mendeteksi kartu SIM...")
                // The +62 prefix is only displayed; the number handed on is whatever
                // phoneNumberInput holds.
                LoginField(phoneNumberInput, "Nomor HP", "phone_number", KeyboardType.Phone, prefix = "+62")
                LoginField(displayNameInput, "Nama Tampilan", "phone_display_name")
                LoginField(twoStepPinInput, "PIN Verifikasi 2 Langkah", "phone_pin", KeyboardType.NumberPassword)
                // The spinner and the current step text from verificationStepText show only while
                // isVerifyingHardware is true.
                if (isVerifyingHardware.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = GarleriaPrimary, strokeWidth = 2.dp)
                        Text(verificationStepText.value, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    isVerifyingHardware.value = true
                    scope.launch(Dispatchers.Main) {
                        // The success callback starts registrationDialogDelayAfterSubmit in the
                        // dialog's own remembered scope, which Compose cancels if the dialog
                        // leaves composition before it finishes.
                        registerPhoneSim(verificationStepText, phoneNumberInput, displayNameInput, twoStepPinInput,
                            isVerifyingHardware, context) { scope.launch { registrationDialogDelayAfterSubmit(onRegistered) } }
                    }
                },
                enabled = phoneNumberInput.value.isNotBlank() && twoStepPinInput.value.isNotBlank() && !isVerifyingHardware.value
            ) { Text("Daftar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}

// The SIM in the first slot as the system reports it (operator name and state need no permission)
private fun detectSimCard(context: Context): DetectedSimCard {
    // The !! throws a NullPointerException if the system returns no TelephonyManager.
    val telephony = context.getSystemService(TelephonyManager::class.java)!!
    // A blank or null operator name becomes "Operator tidak dikenal", and isReady is true only for
    // SIM_STATE_READY; every other state, such as absent or locked, counts as not ready.
    return DetectedSimCard(
        slotIndex = 0,
        carrierName = telephony.simOperatorName.orEmpty().ifBlank { "Operator tidak dikenal" },
        phoneNumberFormatted = "",
        isReady = telephony.simState == TelephonyManager.SIM_STATE_READY
    )
}
