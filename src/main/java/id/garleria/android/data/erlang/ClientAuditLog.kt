/*
 * Records security events as preference entries and exports them as a JSON array. Each log method
 * builds an AuditEntry stamped with the current time and hands it to saveEntry, which writes one
 * string per entry. exportToJson reads every string value back and parses it. Both paths reopen
 * the preferences through getPrefs, so nothing is stored or exported until appContext or
 * testContext is set.
 */
package id.garleria.android.data.erlang

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Security audit trail stored in EncryptedSharedPreferences,
 * falling back to plain preferences when encryption is unavailable.
 */
object ClientAuditLog {
    private const val PREF_NAME = "garleria_audit_log"
    var testContext: Context? = null  // Test-only override
    var appContext: Context? = null   // Production context

    private fun getPrefs(): SharedPreferences? {
        // appContext takes precedence over testContext; with neither set, saveEntry silently drops
        // the entry and exportToJson returns "[]".
        val ctx = appContext ?: testContext ?: return null
        return try {
            val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                ctx,
                PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.w("ClientAuditLog", "EncryptedSharedPreferences unavailable, fallback to plain", e)
            // The fallback uses a different file name, so entries written while encryption failed
            // are not visible once encryption works again, and vice versa.
            ctx.getSharedPreferences("garleria_audit_log_fallback", Context.MODE_PRIVATE)
        }
    }

    fun logSessionEstablished(peerId: String, safetyNumber: String) {
        val entry = AuditEntry("SESSION_ESTABLISHED", System.currentTimeMillis(), peerId, "Safety Number: $safetyNumber")
        saveEntry(entry)
    }

    fun logKeyChanged(peerId: String, oldNumber: String, newNumber: String) {
        val entry = AuditEntry("KEY_CHANGED", System.currentTimeMillis(), peerId, "Old: $oldNumber, New: $newNumber")
        saveEntry(entry)
    }

    fun logSenderKeyRotated(groupId: String, oldKeyId: Int, newKeyId: Int) {
        val entry = AuditEntry("SENDER_KEY_ROTATED", System.currentTimeMillis(), groupId, "Key ID: $oldKeyId -> $newKeyId")
        saveEntry(entry)
    }

    fun logSecurityEvent(event: String, peerId: String, details: String) {
        val entry = AuditEntry(event, System.currentTimeMillis(), peerId, details)
        saveEntry(entry)
    }

    fun exportToJson(): String {
        val prefs = getPrefs() ?: return "[]"
        val jsonArray = JSONArray()
        prefs.all.forEach { (key, value) ->
            val entryStr = value as? String ?: return@forEach
            // Details may contain ':' themselves, so split into at most three parts
            val parts = entryStr.split(":", limit = 3)
            // Values without at least two colons are skipped; for example "1700:peerA:Old: 1, New:
            // 2" yields timestamp 1700, peerId "peerA" and details "Old: 1, New: 2". The event
            // type is kept only in the key.
            if (parts.size >= 3) {
                val obj = JSONObject()
                obj.put("key", key)
                obj.put("timestamp", parts[0].toLongOrNull() ?: 0L)
                obj.put("peerId", parts[1])
                obj.put("details", parts[2])
                jsonArray.put(obj)
            }
        }
        // Output is indented by two spaces and is not sorted by time; entries come in whatever
        // order prefs.all yields them.
        return jsonArray.toString(2)
    }

    private fun saveEntry(entry: AuditEntry) {
        val prefs = getPrefs() ?: return
        // The nanoTime suffix keeps keys distinct when two entries of the same type share a
        // millisecond timestamp.
        val key = "${entry.type}_${entry.timestamp}_${System.nanoTime()}"
        val value = "${entry.timestamp}:${entry.peerId}:${entry.details}"
        // apply commits asynchronously, so a read right after this call may not yet see the entry
        // on disk.
        prefs.edit().putString(key, value).apply()
    }
}
