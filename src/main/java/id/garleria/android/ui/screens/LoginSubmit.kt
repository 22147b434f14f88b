/*
 * Signs a user in with email and password; if the login call does not succeed, it starts an email
 * registration that ends in an OTP dialog. On success, the session is saved to tokenStore and the
 * websocket is connected with the returned token. The same identity then goes to ChatRepository
 * and ErlangBackendManager as an ErlangSession, before onLoginSuccess runs. On the registration
 * path it fills the pending OTP states that verifyOtp later reads. isLoading is cleared once
 * either call returns.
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

suspend fun loginSubmit(
	apiClient: GarleriaApiClient,
	pass: String,
	tokenStore: TokenStore,
	wsClient: GarleriaWebSocketClient,
	context: Context,
	onLoginSuccess: (() -> Unit)?,
	displayNameInput: MutableState<String>,
	usernameInput: MutableState<String>,
	isLoading: MutableState<Boolean>,
	pendingOtpEmail: MutableState<String>,
	pendingOtpPassword: MutableState<String>,
	pendingOtpDisplayName: MutableState<String>,
	showOtpDialog: MutableState<Boolean>
) {
	val effectiveName = displayNameInput.value.ifBlank {
		usernameInput.value.replaceFirstChar { it.uppercase() }
	}

	val cleanEmail = usernameInput.value.trim().lowercase()
	val loginResult = apiClient.login(cleanEmail, pass)

	if (loginResult is GarleriaApiClient.ApiResult.Success) {
		isLoading.value = false
		val resolvedUserId = loginResult.userId ?: cleanEmail
		// The identifiers fall back in a chain, pin to userId to the normalized email, so all
		// three can end up equal.
		val resolvedPin = loginResult.pin ?: resolvedUserId

		tokenStore.saveSession(
			username = cleanEmail,
			displayName = effectiveName,
			token = loginResult.token,
			userId = resolvedUserId,
			pin = resolvedPin
		)
		wsClient.connect(loginResult.token)

		val regSession = ErlangSession(
			userId = resolvedUserId,
			jid = "$resolvedPin@chatapp.example",
			username = cleanEmail,
			displayName = effectiveName,
			nodeName = "garleria@127.0.0.1",
			authToken = loginResult.token
		)

		ChatRepository.loginWithErlang(regSession)
		ErlangBackendManager.connectSession(regSession, pass)

		Toast.makeText(context, "Berhasil! GARLERIA CODE Anda: $resolvedPin", Toast.LENGTH_LONG).show()
		onLoginSuccess?.invoke()
		return
	}

	// Any non-Success login result, not only an unknown account, leads to a registration attempt
	// with the same credentials.
	val deviceUuid = tokenStore.getDeviceUuid()
	val regInitResult = apiClient.registerEmailInit(
		email = cleanEmail,
		password = pass,
		displayName = effectiveName,
		deviceUuid = deviceUuid
	)

	isLoading.value = false
	when (regInitResult) {
		is GarleriaApiClient.EmailInitResult.PendingVerification -> {
			pendingOtpEmail.value = cleanEmail
			pendingOtpPassword.value = pass
			pendingOtpDisplayName.value = effectiveName
			showOtpDialog.value = true
			Toast.makeText(context, "Kode OTP telah dikirimkan ke email $cleanEmail", Toast.LENGTH_LONG).show()
		}
		is GarleriaApiClient.EmailInitResult.Failure -> {
			// Neither signed in nor registered: the user stays on Login with the server's answer
			val reason = (loginResult as? GarleriaApiClient.ApiResult.Failure)?.message ?: regInitResult.message
			Toast.makeText(context, "Gagal masuk: $reason", Toast.LENGTH_LONG).show()
		}
	}
}
