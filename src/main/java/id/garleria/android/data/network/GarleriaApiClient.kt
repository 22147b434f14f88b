/*
 * Wraps the backend REST API as suspend calls. Each public method builds a JSON or multipart
 * request against baseUrl and runs it through executeAsync. It then turns the response into a
 * sealed result, a Boolean, a nullable list or a DTO. The OkHttpClient, the moshi instance and
 * jsonMediaType are shared by every call. Email sign-up takes two steps, registerEmailInit then
 * verifyEmailOtp, while register and login share postAuth. Most methods turn transport and HTTP
 * errors into return values instead of throwing. Failure text prefers the server's error field,
 * then message, then "http_<code>".
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import id.garleria.android.BuildConfig
import id.garleria.android.data.erlang.GarleriaCryptoManager
import java.io.IOException
import kotlin.coroutines.resumeWithException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client over the backend REST API.
 *
 * Backed by OkHttp + Moshi.
 */
class GarleriaApiClient(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = OkHttpClient()
) {
    /**
     * Built once and reused. KotlinJsonAdapterFactory makes Moshi honour Kotlin default parameter
     * values, so a field missing from a response takes its declared default instead of failing the
     * parse. For example, a moment without trust_score reads as 95.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Used as the content type of every JSON body here; uploadMedia instead uses the caller's MIME
     * type for its file part.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // ── Result sealed classes ─────────────────────────────────────────────────

    sealed class ApiResult {
        // Only token is required. userId and pin stay null unless the server supplies them or a
        // fallback chain in verifyEmailOtp or postAuth fills pin.
        data class Success(val token: String, val userId: String? = null, val pin: String? = null) : ApiResult()
        data class Failure(val message: String) : ApiResult()
    }

    /**
     * Result of the first sign-up step only. PendingVerification carries back the submitted email
     * so the caller can pass the same value to verifyEmailOtp.
     */
    sealed class EmailInitResult {
        data class PendingVerification(val email: String) : EmailInitResult()
        data class Failure(val message: String) : EmailInitResult()
    }

    // ── Email OTP (2-step) ────────────────────────────────────────────────────

    suspend fun registerEmailInit(
        email: String,
        password: String,
        displayName: String,
        deviceUuid: String
    ): EmailInitResult {
        val adapter = moshi.adapter(RegisterRequest::class.java)
        // The email fills both of the first two RegisterRequest arguments, the same way register
        // passes its username twice.
        val body = adapter.toJson(RegisterRequest(email, email, password, displayName, deviceUuid))
        val request = Request.Builder()
            .url("$baseUrl/api/auth/register/init")
            .post(body.toRequestBody(jsonMediaType))
            .build()

        // Any Exception from the call, including one thrown while reading the body, becomes a
        // Failure prefixed with "network_error: ".
        return try {
            executeAsync(request).use { response ->
                val responseBody = response.body?.string().orEmpty()
                val responseAdapter = moshi.adapter(AuthResponse::class.java)
                // A body that is empty or not JSON parses to null here instead of throwing, so the
                // result falls back to "http_<code>".
                val parsed = runCatching { responseAdapter.fromJson(responseBody) }.getOrNull()

                // Both conditions are needed. A 2xx whose status is anything other than
                // "pending_verification" still becomes a Failure, and so does a matching status
                // with a non-2xx code.
                if (response.isSuccessful && parsed?.status == "pending_verification") {
                    EmailInitResult.PendingVerification(email)
                } else {
                    // Precedence is error, then message, then the HTTP code. For example, a 400
                    // with an empty body gives Failure("http_400").
                    EmailInitResult.Failure(parsed?.error ?: parsed?.message ?: "http_${response.code}")
                }
            }
        } catch (e: Exception) {
            EmailInitResult.Failure("network_error: ${e.message}")
        }
    }

    suspend fun verifyEmailOtp(
        email: String,
        otpCode: String
    ): ApiResult {
        val adapter = moshi.adapter(VerifyOtpRequest::class.java)
        val body = adapter.toJson(VerifyOtpRequest(email, otpCode))
        val request = Request.Builder()
            .url("$baseUrl/api/auth/register/verify")
            .post(body.toRequestBody(jsonMediaType))
            .build()

        return try {
            executeAsync(request).use { response ->
                val responseBody = response.body?.string().orEmpty()
                val responseAdapter = moshi.adapter(AuthResponse::class.java)
                // Parse errors are swallowed, so a non-JSON reply goes down the same error
                // branches as a JSON reply that lacks a token.
                val parsed = runCatching { responseAdapter.fromJson(responseBody) }.getOrNull()

                val token = parsed?.token
                val userId = parsed?.userId
                val error = parsed?.error
                val message = parsed?.message

                // A 2xx reply without a token is not a success. It falls through to the error,
                // message or "http_<code>" branches, so a 200 whose body only has a message yields
                // Failure with that message.
                if (response.isSuccessful && token != null) {
                    // Pin preference is garleriaCode, then pin, then userId. The first non-null one
                    // wins.
                    val pin = parsed?.garleriaCode ?: parsed?.pin ?: parsed?.userId
                    // userId is passed unchanged, so when neither garleriaCode nor pin is present,
                    // pin and userId hold the same value.
                    ApiResult.Success(token, userId, pin)
                } else if (error != null) {
                    ApiResult.Failure(error)
                } else if (message != null) {
                    ApiResult.Failure(message)
                } else {
                    ApiResult.Failure("http_${response.code}")
                }
            }
        } catch (e: Exception) {
            // Only reached for exceptions escaping executeAsync or the body read. HTTP error codes
            // are handled above and never land here.
            ApiResult.Failure("network_error: ${e.message}")
        }
    }

    // ── Register ──────────────────────────────────────────────────────────────

    suspend fun register(
        username: String,
        password: String,
        displayName: String,
        deviceUuid: String = "android_device"
    ): ApiResult {
        val adapter = moshi.adapter(RegisterRequest::class.java)
        // Same request shape as registerEmailInit, but it posts to the one-step register endpoint
        // and its result comes from postAuth. When the caller omits deviceUuid, "android_device"
        // is sent.
        val body = adapter.toJson(RegisterRequest(username, username, password, displayName, deviceUuid))
        return postAuth("$baseUrl/api/auth/register", body)
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    suspend fun login(identifier: String, password: String): ApiResult {
        val adapter = moshi.adapter(LoginRequest::class.java)
        // The one identifier value is sent in all three identity slots of LoginRequest, so the
        // caller does not state which kind of identifier it is.
        val body = adapter.toJson(LoginRequest(identifier, identifier, identifier, password))
        return postAuth("$baseUrl/api/auth/login", body)
    }

    // ── Status / Moments ──────────────────────────────────────────────────────

    data class MomentListResponse(
        @Json(name = "status") val status: String = "",
        @Json(name = "data") val data: List<MomentResponseItem> = emptyList()
    )

    /**
     * Only id, author_id and author_name are required. Every other missing field takes its
     * default, so a missing timestamp or expires_at reads as 0L and missing coordinates read as
     * 0.0, 0.0.
     */
    data class MomentResponseItem(
        @Json(name = "id") val id: String,
        @Json(name = "author_id") val authorId: String,
        @Json(name = "author_name") val authorName: String,
        @Json(name = "author_avatar") val authorAvatar: String = "",
        @Json(name = "content") val content: String = "",
        @Json(name = "media_url") val mediaUrl: String = "",
        @Json(name = "location") val location: String = "",
        @Json(name = "latitude") val latitude: Double = 0.0,
        @Json(name = "longitude") val longitude: Double = 0.0,
        @Json(name = "trust_score") val trustScore: Int = 95,
        @Json(name = "timestamp") val timestamp: Long = 0L,
        @Json(name = "expires_at") val expiresAt: Long = 0L
    )

    /**
     * Returns true only for a 2xx reply; the response body is never read. Any exception gives
     * false without logging.
     */
    suspend fun postStatus(requestData: StatusRequest): Boolean {
        val adapter = moshi.adapter(StatusRequest::class.java)
        val body = adapter.toJson(requestData)
        val request = Request.Builder()
            .url("$baseUrl/api/status")
            .post(body.toRequestBody(jsonMediaType))
            .build()

        return try {
            executeAsync(request).use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Same contract as postStatus, sent to the moment endpoint: true only on 2xx, and false on any
     * exception, with nothing logged.
     */
    suspend fun postMoment(requestData: MomentRequest): Boolean {
        val adapter = moshi.adapter(MomentRequest::class.java)
        val body = adapter.toJson(requestData)
        val request = Request.Builder()
            .url("$baseUrl/api/moment")
            .post(body.toRequestBody(jsonMediaType))
            .build()

        return try {
            executeAsync(request).use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns null on any failure. A success whose JSON lacks a data array yields the empty list
     * default, so null and empty mean different things to callers.
     */
    suspend fun fetchMoments(lat: Double, lon: Double, token: String? = null): List<MomentResponseItem>? {
        // Doubles are written with Kotlin's toString, so lat -6.2 becomes "lat=-6.2" in the query.
        val url = "$baseUrl/api/moment?lat=$lat&lon=$lon"
        val requestBuilder = Request.Builder().url(url).get()

        // The header is sent only for a non-blank token. A null or blank token makes an
        // unauthenticated request.
        if (!token.isNullOrBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()
        return try {
            executeAsync(request).use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    val responseAdapter = moshi.adapter(MomentListResponse::class.java)
                    // Unlike the auth calls, this parse is not wrapped in runCatching. Malformed
                    // JSON throws into the outer catch, which logs it and returns null.
                    val parsed = responseAdapter.fromJson(responseBody)
                    parsed?.data
                } else {
                    // The response body is logged along with the code, to help diagnose non-2xx
                    // replies.
                    android.util.Log.e("GarleriaApiClient", "fetchMoments failed: ${response.code} $responseBody")
                    null
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("GarleriaApiClient", "fetchMoments error: ${e.message}", e)
            null
        }
    }

    /**
     * Both fields are nullable. Moshi skips null values by default, so only the fields the caller
     * set are sent; a call with only projectGoal sends just project_goal.
     */
    data class GroupMetadataRequest(
        @Json(name = "expires_at") val expiresAt: Long? = null,
        @Json(name = "project_goal") val projectGoal: String? = null
    )

    /**
     * PUT to the group's metadata path. groupId is inserted into the URL as given, and a null or
     * blank token sends no Authorization header.
     */
    suspend fun updateGroupMetadata(
        groupId: String,
        expiresAt: Long? = null,
        projectGoal: String? = null,
        token: String? = null
    ): Boolean {
        val adapter = moshi.adapter(GroupMetadataRequest::class.java)
        val body = adapter.toJson(GroupMetadataRequest(expiresAt, projectGoal))
        val requestBuilder = Request.Builder()
            .url("$baseUrl/api/groups/$groupId/metadata")
            .put(body.toRequestBody(jsonMediaType))

        if (!token.isNullOrBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        val request = requestBuilder.build()
        return try {
            executeAsync(request).use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            android.util.Log.e("GarleriaApiClient", "updateGroupMetadata error: ${e.message}", e)
            false
        }
    }

    // ── Enterprise Auto-Reply ─────────────────────────────────────────────────

    data class AutoReplyRequest(
        @Json(name = "keyword") val keyword: String,
        @Json(name = "reply") val reply: String
    )

    /**
     * Defaults let a partial server object still parse. A rule missing enabled reads as true, and
     * a missing id reads as "".
     */
    data class AutoReplyResponse(
        @Json(name = "id") val id: String = "",
        @Json(name = "keyword") val keyword: String = "",
        @Json(name = "reply") val reply: String = "",
        @Json(name = "enabled") val enabled: Boolean = true
    )

    data class AutoReplyListResponse(
        @Json(name = "data") val data: List<AutoReplyResponse> = emptyList()
    )

    /**
     * The Authorization header is always added, even when the token is blank.
     * Returns the id the server gave the rule, or null when it was not added.
     */
    suspend fun addAutoReplyRule(keyword: String, reply: String, token: String): String? {
        /**
         * Both keyword and reply are required by AutoReplyRequest, so the body always carries both
         * keys.
         */
        val adapter = moshi.adapter(AutoReplyRequest::class.java)
        val body = adapter.toJson(AutoReplyRequest(keyword, reply))
        val request = Request.Builder()
            .url("$baseUrl/api/enterprise/auto-reply")
            .addHeader("Authorization", "Bearer $token")
            .post(body.toRequestBody(jsonMediaType))
            .build()

        return try {
            executeAsync(request).use { response ->
                if (response.isSuccessful) {
                    // A missing id defaults to "", which ifBlank turns into null. A 2xx without a
                    // usable id is therefore reported as not added, and malformed JSON throws into
                    // the catch, which also returns null.
                    moshi.adapter(AutoReplyResponse::class.java).fromJson(response.body?.string().orEmpty())?.id?.ifBlank { null }
                } else null
            }
        } catch (e: Exception) {
            android.util.Log.e("GarleriaApiClient", "addAutoReplyRule error: ${e.message}", e)
            null
        }
    }

    /** POSTs a ping event to a webhook's URL; returns the answer's status ("200 OK"), or why no answer came. */
    suspend fun pingWebhook(url: String, webhookId: String): String {
        // The JSON is assembled by hand. The timestamp is the device clock in epoch milliseconds
        // at the moment of the call.
        val body = "{\"event\":\"ping\",\"webhook_id\":\"$webhookId\",\"timestamp\":${System.currentTimeMillis()}}"
        return try {
            // The request is built inside the try, so a malformed URL rejected by Request.Builder
            // also comes back as the "Tidak terhubung: " text instead of throwing.
            val request = Request.Builder().url(url).post(body.toRequestBody(jsonMediaType)).build()
            // Any HTTP status counts as an answer, including 4xx and 5xx. trim drops the trailing
            // space when the reason phrase is empty, so "204 " becomes "204".
            executeAsync(request).use { response -> "${response.code} ${response.message}".trim() }
        } catch (e: Exception) {
            "Tidak terhubung: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Returns null on a non-2xx reply, without logging, and on any exception, which is logged. A
     * 2xx body without a data array gives the empty list default.
     */
    suspend fun fetchAutoReplyRules(token: String): List<AutoReplyResponse>? {
        val request = Request.Builder()
            .url("$baseUrl/api/enterprise/auto-reply")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        return try {
            executeAsync(request).use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body?.string().orEmpty()
                    val responseAdapter = moshi.adapter(AutoReplyListResponse::class.java)
                    responseAdapter.fromJson(responseBody)?.data
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("GarleriaApiClient", "fetchAutoReplyRules error: ${e.message}", e)
            null
        }
    }

    /**
     * id is inserted into the path as given. Only the HTTP status decides the result, and
     * exceptions are logged and give false.
     */
    suspend fun deleteAutoReplyRule(id: String, token: String): Boolean {
        val request = Request.Builder()
            .url("$baseUrl/api/enterprise/auto-reply/$id")
            .addHeader("Authorization", "Bearer $token")
            .delete()
            .build()

        return try {
            executeAsync(request).use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            android.util.Log.e("GarleriaApiClient", "deleteAutoReplyRule error: ${e.message}", e)
            false
        }
    }

    // ── Prekey bundle upload ──────────────────────────────────────────────────

    suspend fun uploadPrekeyBundle(
        token: String,
        bundle: GarleriaCryptoManager.PrekeyBundle
    ): Boolean {
        // The domain bundle is converted to NetworkPrekeyBundle first, and that DTO, not the
        // domain object, is what gets serialized.
        val netDto = bundle.toNetworkDto()
        val adapter = moshi.adapter(GarleriaCryptoManager.NetworkPrekeyBundle::class.java)
        val body = adapter.toJson(netDto)
        val request = Request.Builder()
            .url("$baseUrl/api/crypto/prekey")
            .addHeader("Authorization", "Bearer $token")
            .post(body.toRequestBody(jsonMediaType))
            .build()

        return try {
            executeAsync(request).use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Mirrors ApiResult for key fetches. Success holds the converted domain bundle, never the
     * network DTO.
     */
    sealed class PrekeyResult {
        data class Success(val bundle: GarleriaCryptoManager.PrekeyBundle) : PrekeyResult()
        data class Failure(val message: String) : PrekeyResult()
    }

    suspend fun fetchPrekeyBundle(token: String, userId: String): PrekeyResult {
        val request = Request.Builder()
            .url("$baseUrl/api/crypto/prekey/$userId")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        return try {
            executeAsync(request).use { response ->
                val body = response.body?.string().orEmpty()
                val adapter = moshi.adapter(GarleriaCryptoManager.NetworkPrekeyBundle::class.java)
                // A parse failure becomes null instead of throwing.
                val netDto = runCatching { adapter.fromJson(body) }.getOrNull()

                // Failure text only ever carries the HTTP code, never server error text, so a 200
                // with an unparsable body gives Failure("http_200").
                if (response.isSuccessful && netDto != null) {
                    PrekeyResult.Success(netDto.toDomain())
                } else {
                    PrekeyResult.Failure("http_${response.code}")
                }
            }
        } catch (e: Exception) {
            PrekeyResult.Failure("network_error: ${e.message}")
        }
    }

    /**
     * Returns the parsed contacts DTO or null. Non-2xx replies log the code and body, and
     * exceptions, including malformed JSON from fromJson, are logged and give null.
     */
    suspend fun fetchContacts(token: String): id.garleria.android.data.model.RestContactsResponse? {
        val request = Request.Builder()
            .url("$baseUrl/api/contacts")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        return try {
            executeAsync(request).use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    val adapter = moshi.adapter(id.garleria.android.data.model.RestContactsResponse::class.java)
                    adapter.fromJson(body)
                } else {
                    android.util.Log.e("GarleriaApiClient", "fetchContacts failed: ${response.code} $body")
                    null
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("GarleriaApiClient", "fetchContacts error: ${e.message}", e)
            null
        }
    }

    /**
     * Same contract as fetchContacts, applied to the pending-contacts endpoint and its
     * RestPendingResponse type.
     */
    suspend fun fetchPendingContacts(token: String): id.garleria.android.data.model.RestPendingResponse? {
        val request = Request.Builder()
            .url("$baseUrl/api/contacts/pending")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        return try {
            executeAsync(request).use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    val adapter = moshi.adapter(id.garleria.android.data.model.RestPendingResponse::class.java)
                    adapter.fromJson(body)
                } else {
                    android.util.Log.e("GarleriaApiClient", "fetchPendingContacts failed: ${response.code} $body")
                    null
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("GarleriaApiClient", "fetchPendingContacts error: ${e.message}", e)
            null
        }
    }

    // ── Media upload ──────────────────────────────────────────────────────────

    data class MediaUploadResponse(
        val status: String? = null,
        val url: String? = null,
        val error: String? = null
    )

    /**
     * Success always holds an absolute URL; see the join in uploadMedia.
     */
    sealed class MediaUploadResult {
        data class Success(val url: String) : MediaUploadResult()
        data class Failure(val message: String) : MediaUploadResult()
    }

    suspend fun uploadMedia(
        token: String,
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String
    ): MediaUploadResult {
        // toMediaType throws IllegalArgumentException for a malformed MIME string. This happens
        // before the try, so that exception reaches the caller instead of becoming a Failure.
        val mediaType = mimeType.toMediaType()
        val fileRequestBody = fileBytes.toRequestBody(mediaType)

        // A single form part named "file" carries the bytes under the caller's fileName and MIME
        // type.
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, fileRequestBody)
            .build()

        val request = Request.Builder()
            .url("$baseUrl/api/media/upload")
            .addHeader("Authorization", "Bearer $token")
            .post(multipartBody)
            .build()

        return try {
            executeAsync(request).use { response ->
                val body = response.body?.string().orEmpty()
                val adapter = moshi.adapter(MediaUploadResponse::class.java)
                val parsed = runCatching { adapter.fromJson(body) }.getOrNull()

                val urlPath = parsed?.url
                if (response.isSuccessful && urlPath != null) {
                    // A value beginning with "http" (which covers "https") is kept as-is. Anything
                    // else is appended to baseUrl without adding a slash, so urlPath
                    // "/media/a.jpg" becomes baseUrl + "/media/a.jpg".
                    val absoluteUrl = if (urlPath.startsWith("http")) urlPath else "$baseUrl$urlPath"
                    MediaUploadResult.Success(absoluteUrl)
                } else {
                    // Only the error field is used here, not message as in the auth calls.
                    // Otherwise the text falls back to the HTTP code.
                    MediaUploadResult.Failure(parsed?.error ?: "http_${response.code}")
                }
            }
        } catch (e: Exception) {
            MediaUploadResult.Failure("network_error: ${e.message}")
        }
    }

    /**
     * Shared by register and login. It posts the prepared JSON and maps the reply to ApiResult
     * with the same token, error, message and code precedence as verifyEmailOtp.
     */
    private suspend fun postAuth(url: String, jsonBody: String): ApiResult {
        val request = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()

        return try {
            executeAsync(request).use { response ->
                val body = response.body?.string().orEmpty()
                val adapter = moshi.adapter(AuthResponse::class.java)
                val parsed = runCatching { adapter.fromJson(body) }.getOrNull()
                val token = parsed?.token
                val error = parsed?.error
                val message = parsed?.message

                if (response.isSuccessful && token != null) {
                    // The pin falls back to userId, so Success.pin is non-null whenever the
                    // response carries a userId. Unlike verifyEmailOtp, garleriaCode is not
                    // consulted.
                    val pin = parsed?.pin ?: parsed?.userId
                    ApiResult.Success(token, parsed?.userId, pin)
                } else if (error != null) {
                    ApiResult.Failure(error)
                } else if (message != null) {
                    ApiResult.Failure(message)
                } else {
                    ApiResult.Failure("http_${response.code}")
                }
            }
        } catch (e: IOException) {
            // Only IOException is mapped here. Parse errors are already absorbed by runCatching
            // above, and any other exception propagates to the caller of register or login.
            ApiResult.Failure("network_error: ${e.message}")
        }
    }

    // Bridges OkHttp's callback-based enqueue into a cancellable suspend call.
    private suspend fun executeAsync(request: okhttp3.Request): okhttp3.Response =
        kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call, so the request stops instead of
            // running on after the caller has gone away.
            continuation.invokeOnCancellation {
                call.cancel()
            }
            call.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    // A cancelled call reports an IOException through onFailure. The continuation
                    // is already cancelled by then, so resuming it again is skipped.
                    if (continuation.isCancelled) return
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // If the coroutine is cancelled after the response arrives but before
                    // resumption, the onCancellation lambda closes the response so its connection
                    // is released. Otherwise ownership passes to the caller, and every caller here
                    // closes it through use.
                    continuation.resume(response) { response.close() }
                }
            })
        }
}
