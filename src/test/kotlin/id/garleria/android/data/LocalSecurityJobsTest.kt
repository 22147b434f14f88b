/*
 * Exercises local managers that need no network, under Robolectric with the real application
 * context. The areas covered are message packing, Merkle proof checks for key transparency,
 * content-addressed vault storage with its backup archive, the audit log's JSON export, session
 * aliases, scheduled calls and GPS fixes. Each test calls a manager's public functions, then
 * checks the outcome through the same API, through files it wrote, or through the callbacks it
 * makes.
 */
package id.garleria.android.data

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import id.garleria.android.data.erlang.ClientAuditLog
import id.garleria.android.data.erlang.KeyTransparencyClient
import id.garleria.android.data.erlang.KeyTransparencyClient.Direction
import id.garleria.android.data.erlang.KeyTransparencyClient.ProofStep
import id.garleria.android.data.network.ArchipelagoDataSaverManager
import id.garleria.android.data.repository.IdentityMaskingManager
import id.garleria.android.data.repository.P2PLocalBackupManager
import id.garleria.android.data.repository.QuantumVaultManager
import id.garleria.android.data.repository.RealGpsLocationManager
import id.garleria.android.data.repository.ScheduledCallManager
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class LocalSecurityJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun dataSaverRoundTripsLongTextAndDictionaryWords() {
        // A long, repetitive text; packing and unpacking must return the sender, text and
        // timestamp unchanged.
        val long = "Halo, ".repeat(60) + "sampai jumpa"
        val packed = ArchipelagoDataSaverManager.compressTextMessage("user_budi", long, 1_700_000_000_000L)
        assertEquals(Triple("user_budi", long, 1_700_000_000_000L), ArchipelagoDataSaverManager.decompressTextMessage(packed))
        // Packing normalizes dictionary words: " OK " comes back as "ok", without its spaces and
        // in lower case.
        val ok = ArchipelagoDataSaverManager.compressTextMessage("u", " OK ", 5L)
        assertEquals("ok", ArchipelagoDataSaverManager.decompressTextMessage(ok)?.second)
        // Cutting off the last byte must make unpacking return null instead of throwing or giving
        // back partial text.
        assertNull(ArchipelagoDataSaverManager.decompressTextMessage(packed.copyOf(packed.size - 1)))
    }

    @Test fun merkleProofAcceptsTheLeafAndRefusesATamperedKey() {
        val kt = KeyTransparencyClient
        val user = "user_a".toByteArray(); val key = byteArrayOf(1, 2, 3)
        val sibling = kt.hashLeaf("user_b".toByteArray(), byteArrayOf(9))
        // This builds a tree of four leaves, with root = node(uncle, node(leaf(user, key),
        // sibling)), where uncle hashes the c and d leaves.
        val uncle = kt.hashNode(kt.hashLeaf("c".toByteArray(), byteArrayOf(7)), kt.hashLeaf("d".toByteArray(), byteArrayOf(8)))
        val root = kt.hashNode(uncle, kt.hashNode(kt.hashLeaf(user, key), sibling))
        // The proof runs from the leaf upward: the sibling sits to the right of the leaf's hash,
        // then the uncle to the left of that result.
        val proof = listOf(ProofStep(sibling, Direction.RIGHT), ProofStep(uncle, Direction.LEFT))
        assertTrue(kt.verifyMerkleProof(user, key, proof, root))
        // Changing one byte of the key changes the leaf hash, so the computed root no longer
        // matches.
        assertFalse(kt.verifyMerkleProof(user, byteArrayOf(1, 2, 4), proof, root))
        // Using the steps in reverse order combines the hashes wrongly and must fail as well.
        assertFalse(kt.verifyMerkleProof(user, key, proof.reversed(), root))
    }

    @Test fun vaultStoresByContentResolvesAndIsBackedUp() {
        val src = File(app.cacheDir, "laporan.pdf").apply { writeBytes("isi laporan".toByteArray()) }
        val pointer = QuantumVaultManager.storeFile(app, Uri.fromFile(src), "laporan.pdf")
        assertTrue(pointer, pointer.matches(Regex("vault://[0-9a-f]{64}\\.pdf")))
        // Storing the same bytes under another name gives the same pointer, since only the content
        // and extension decide it.
        assertEquals(pointer, QuantumVaultManager.storeFile(app, Uri.fromFile(src), "salinan.pdf"))
        assertArrayEquals(src.readBytes(), QuantumVaultManager.resolveVaultPointer(app, pointer)!!.readBytes())
        // A pointer that climbs out of the vault folder must resolve to null.
        assertNull(QuantumVaultManager.resolveVaultPointer(app, "vault://../shared_prefs/x.xml"))
        // For this URI with no readable file behind it, storeFile returns the input string as it
        // stands.
        assertEquals("../x", QuantumVaultManager.storeFile(app, Uri.parse("../x"), "a.bin"))

        val archive = P2PLocalBackupManager.createLocalVaultBackupArchive(app)!!
        ZipFile(archive).use { zip ->
            val entry = zip.getEntry("vault/" + pointer.removePrefix("vault://"))
            assertEquals("isi laporan", zip.getInputStream(entry).readBytes().decodeToString())
        }
    }

    @Test fun auditLogExportsEntriesWithColonsInDetails() {
        // With no context set, the export is an empty JSON array.
        assertEquals("[]", ClientAuditLog.exportToJson())
        // testContext is cleared in finally, so a failing assertion cannot leave it set for later
        // tests.
        ClientAuditLog.testContext = app
        try {
            ClientAuditLog.logSenderKeyRotated("grp_1", 3, 4)
            val entry = JSONArray(ClientAuditLog.exportToJson()).getJSONObject(0)
            assertEquals("grp_1", entry.getString("peerId"))
            // The details contain a colon and must come back whole, so nothing in the export
            // splits on colons.
            assertEquals("Key ID: 3 -> 4", entry.getString("details"))
            assertTrue(entry.getString("key").startsWith("SENDER_KEY_ROTATED_"))
        } finally {
            ClientAuditLog.testContext = null
        }
    }

    @Test fun identityAliasExpiresAfterItsHoursAndCanBeRevoked() {
        val before = System.currentTimeMillis()
        // The 48 is hours: 48 × 3,600,000 ms = 172,800,000 ms. The range below allows up to 5 s
        // between reading the clock and creating the alias.
        IdentityMaskingManager.createSessionAlias("", 48)
        val alias = IdentityMaskingManager.activeAlias.value!!
        assertTrue(alias.aliasName.startsWith("Secure-Ghost #"))
        assertTrue(alias.virtualIdCode.matches(Regex("RIC-[0-9A-F-]{6}-SEC")))
        assertTrue(alias.expiresAtTimestamp - before in 172_800_000L..172_800_000L + 5_000)
        IdentityMaskingManager.revokeAlias()
        assertNull(IdentityMaskingManager.activeAlias.value)
    }

    @Test fun scheduledCallIsProposedThenApprovedWithNotes() {
        ScheduledCallManager.proposeCall("Sinta", "Review desain", "Besok, 10:00", 30)
        val call = ScheduledCallManager.scheduledCalls.value.first()
        // A proposed call starts as PENDING.
        assertEquals(ScheduledCallManager.CallStatus.PENDING, call.status)
        ScheduledCallManager.updateCallStatus(call.callId, ScheduledCallManager.CallStatus.APPROVED)
        ScheduledCallManager.saveQuickNotes(call.callId, "Bawa mockup")
        val updated = ScheduledCallManager.scheduledCalls.value.first { it.callId == call.callId }
        assertEquals(ScheduledCallManager.CallStatus.APPROVED, updated.status)
        assertEquals("Bawa mockup", updated.quickNotes)
        // Only the call with the matching id changes: the list's last entry stays PENDING, which
        // also shows the new call was placed at the front.
        assertEquals(ScheduledCallManager.CallStatus.PENDING, ScheduledCallManager.scheduledCalls.value.last().status)
    }

    @Test fun gpsFixFromTheRealProviderIsReportedAndAMockOneIsDropped() {
        val fixes = mutableListOf<Pair<Double, Double>>()
        RealGpsLocationManager.requestRealDeviceLocation(app) { lat, lon, _ -> fixes += lat to lon }
        assertTrue(fixes.isEmpty()) // no location permission yet

        // Permission and an enabled GPS provider are both in place before the location is
        // requested again.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Asking again (Discover shown again) replaces the subscription instead of adding one
        repeat(2) { RealGpsLocationManager.requestRealDeviceLocation(app) { lat, lon, _ -> fixes += lat to lon } }
        fun fix(lat: Double, mock: Boolean) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 106.8; time = System.currentTimeMillis(); isMock = mock
        }
        // One real and one mock fix are simulated, and idling the main looper delivers them. Only
        // the real fix must arrive, and only once: this shows mock fixes are dropped and the
        // repeated request left a single subscription.
        shadowOf(lm).simulateLocation(fix(-6.2, mock = false))
        shadowOf(lm).simulateLocation(fix(-7.9, mock = true))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(-6.2 to 106.8), fixes)
    }
}
