/*
 * Exercises GarleriaApiClient's HTTP calls against StandInBackend and defines two helpers that the
 * socket and repository tests import. signUp registers a random e-mail and completes it with the
 * OTP read back from StandInBackend, so every test works on a new account of its own. next
 * subscribes to a socket's events before running the action that should cause one, then waits up
 * to five seconds for the first event of the requested type.
 */
package id.garleria.android.data.network

import id.garleria.android.data.network.GarleriaApiClient.ApiResult
import id.garleria.android.data.network.GarleriaApiClient.EmailInitResult
import id.garleria.android.data.network.GarleriaApiClient.MediaUploadResult
import id.garleria.backend.StandInBackend
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every account that signUp creates uses this password, and the login checks depend on it.
 */
const val PASSWORD = "rahasia123"

/** Signs a new user up by e-mail and the OTP the stand-in mailed; returns (e-mail, session). */
suspend fun signUp(api: GarleriaApiClient = GarleriaApiClient()): Pair<String, ApiResult.Success> {
    // An 8-character UUID prefix keeps addresses unique across tests that share one running
    // backend.
    val email = "u${UUID.randomUUID().toString().take(8)}@mail.test"
    // Registration must answer PendingVerification with the same e-mail; any other result fails
    // here, before an OTP is looked up.
    assertEquals(EmailInitResult.PendingVerification(email), api.registerEmailInit(email, PASSWORD, "Budi", "dev-1"))
    // The !! fails if no OTP was recorded for the address, and the cast throws if verification did
    // not succeed.
    return email to api.verifyEmailOtp(email, StandInBackend.otpFor(email)!!) as ApiResult.Success
}

/** The next event of type T on this chat socket after send(). */
suspend inline fun <reified T : IncomingEvent> GarleriaWebSocketClient.next(crossinline send: () -> Unit): T =
    coroutineScope {
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // subscribed when send() runs. Starting it later could miss an event that arrives before
        // the subscription.
        val event = async(start = CoroutineStart.UNDISPATCHED) { events.filterIsInstance<T>().first() }
        send()
        // withTimeout throws after 5 seconds and cancels the waiting collector inside this
        // coroutineScope.
        withTimeout(5000) { event.await() }
    }

@RunWith(RobolectricTestRunner::class)
class GarleriaApiClientTest {
    init {
        // The init block comes before the api property, so the backend is started before
        // GarleriaApiClient is constructed.
        StandInBackend.start()
    }

    private val api = GarleriaApiClient()

    @Test
    fun `registers by e-mail with the mailed OTP, then logs in, and a wrong OTP or password is refused`() = runBlocking {
        val email = "sari${UUID.randomUUID().toString().take(6)}@mail.test"
        api.registerEmailInit(email, PASSWORD, "Sari", "dev-2")
        // A wrong code is refused with "invalid_otp". The correct OTP still works on the next
        // line, so a failed attempt does not use it up.
        assertEquals(ApiResult.Failure("invalid_otp"), api.verifyEmailOtp(email, "000000"))
        val verified = api.verifyEmailOtp(email, StandInBackend.otpFor(email)!!) as ApiResult.Success

        val login = api.login(email, PASSWORD) as ApiResult.Success
        // Login must return the same user id and pin that verification produced.
        assertEquals(verified.userId, login.userId)
        assertEquals(verified.pin, login.pin)
        assertEquals(ApiResult.Failure("invalid_credentials"), api.login(email, "salah"))
    }

    @Test
    fun `a posted moment is fetched near its location`() = runBlocking {
        val (_, me) = signUp(api)
        val content = "Senja di pantai ${UUID.randomUUID()}"
        // Posting from Kuta's coordinates must return true; the content carries a UUID so the
        // search below finds exactly this moment.
        assertTrue(api.postMoment(MomentRequest(me.userId!!, "Budi", "", content, null, "Kuta", -8.7180, 115.1686)))

        // The search point is about 0.018° of latitude away. single picks the unique content,
        // because other tests' moments may also be nearby.
        val near = api.fetchMoments(-8.7000, 115.1700, me.token)!!.single { it.content == content }
        assertEquals(me.userId, near.authorId)
        assertEquals("Kuta", near.location)
    }

    @Test
    fun `an auto-reply rule is added, listed and deleted`() = runBlocking {
        val (_, me) = signUp(api)
        // The returned id must match the id the server lists for the rule.
        val id = api.addAutoReplyRule("harga", "Cek katalog kami", me.token)
        // A new account has no rules, so the list must hold exactly the one just added.
        val rule = api.fetchAutoReplyRules(me.token)!!.single()
        assertEquals(Triple(id, "harga", "Cek katalog kami"), Triple(rule.id, rule.keyword, rule.reply))

        assertTrue(api.deleteAutoReplyRule(rule.id, me.token))
        // After the delete, the list comes back empty rather than null.
        assertEquals(emptyList<Any>(), api.fetchAutoReplyRules(me.token))
    }

    @Test
    fun `uploaded media gets a URL that serves its bytes`() = runBlocking {
        val (_, me) = signUp(api)
        // The 3000 bytes follow a changing pattern (it * 7, wrapped into a byte), so a truncated
        // or shifted body fails the array comparison.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val url = (api.uploadMedia(me.token, bytes, "foto.jpg", "image/jpeg") as MediaUploadResult.Success).url

        // The media URL is fetched with a plain OkHttpClient and no token, and it must still
        // return the stored type and bytes.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals("image/jpeg", it.header("Content-Type"))
            assertArrayEquals(bytes, it.body!!.bytes())
        }
    }
}
