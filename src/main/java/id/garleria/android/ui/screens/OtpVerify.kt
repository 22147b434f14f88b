/*
 * Completes the registration started by loginSubmit by checking the OTP code for the pending
 * email, then signs the user in the same way a direct login does. It reads pendingOtpEmail,
 * pendingOtpDisplayName and pendingOtpPassword, so these must still hold the values loginSubmit
 * stored. The outcome is reported to loginResultCallback first: true with no message on success,
 * or false with the server's message on failure. On failure the dialog stays open and nothing is
 * saved.
 */
package id.garleria.android.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.erlang.ErlangSession
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.repository.ChatRepository

suspend fun verifyOtp(
	apiClient: GarleriaApiClient,
	otpCode: String,
	loginResultCallback: (Boolean, String?) -> Unit,
	tokenStore: TokenStore,
	wsClient: GarleriaWebSocketClient,
	context: Context,
	onLoginSuccess: (() -> Unit)?,
	pendingOtpEmail: MutableState<String>,
	showOtpDialog: MutableState<Boolean>,
	pendingOtpDisplayName: MutableState<String>,
	pendingOtpPassword: MutableState<String>
) {
	val verifyResult = apiClient.verifyEmailOtp(
		email = pendingOtpEmail.value,
		otpCode = otpCode
	)
	when (verifyResult) {
		is GarleriaApiClient.ApiResult.Success -> {
			loginResultCallback(true, null)
			showOtpDialog.value = false
			// userId falls back to the pending email and pin falls back to userId, the same chain
			// loginSubmit uses.
			val resolvedUserId = verifyResult.userId ?: pendingOtpEmail.value
			val resolvedPin = verifyResult.pin ?: resolvedUserId

			tokenStore.saveSession(
				username = pendingOtpEmail.value,
				displayName = pendingOtpDisplayName.value,
				token = verifyResult.token,
				userId = resolvedUserId,
				pin = resolvedPin
			)
			wsClient.connect(verifyResult.token)

			val regSession = ErlangSession(
				userId = resolvedUserId,
				jid = "$resolvedPin@chatapp.example",
				username = pendingOtpEmail.value,
				displayName = pendingOtpDisplayName.value,
				nodeName = "garleria@127.0.0.1",
				authToken = verifyResult.token
			)
			ChatRepository.loginWithErlang(regSession)
			ErlangBackendManager.connectSession(regSession, pendingOtpPassword.value)
			Toast.makeText(context, "Registrasi & Verifikasi Berhasil! Selamat Datang di GARLERIA", Toast.LENGTH_LONG)
				.show()
			onLoginSuccess?.invoke()
		}
		is GarleriaApiClient.ApiResult.Failure -> loginResultCallback(false, verifyResult.message)
	}
}
