/*
 * Persists login session fields, a per-install device id and a timestamp in one SharedPreferences
 * file, which is opened as encrypted preferences when possible. Every write uses apply, so later
 * reads see values at once while the disk write happens in the background. clearSession removes
 * only the six session keys and leaves the device id and timestamp in place.
 */
package id.garleria.android.data.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Menyimpan auth token & user info secara terenkripsi menggunakan EncryptedSharedPreferences
 * (AES-256-GCM).
 */
class TokenStore(context: Context) {

    /**
     * Built from the application context, so the store keeps no reference to a shorter-lived
     * context passed in.
     */
    private val prefs: SharedPreferences = createEncryptedSharedPreferences(
        context.applicationContext
    )

    private fun createEncryptedSharedPreferences(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Key names use deterministic AES256_SIV, so the same name always maps to the same
            // stored entry, while values use AES256_GCM.
            EncryptedSharedPreferences.create(
                context,
                "garleria_encrypted_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Fallback ke standard SharedPreferences jika EncryptedSharedPreferences gagal
            Log.w(TAG, "EncryptedSharedPreferences failed (${e.message}), fallback to standard SharedPreferences", e)
            // Any failure while opening the encrypted file falls back to a separate plain file, so
            // entries saved in one file are not seen from the other.
            context.getSharedPreferences("garleria_secure_prefs_fallback", Context.MODE_PRIVATE)
        }
    }

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    // email opsional — jika dikosongkan, pakai username
    fun saveSession(username: String, displayName: String, token: String, userId: String, pin: String = "", email: String = "") {
        prefs.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_PIN, pin)
            .putString(KEY_EMAIL, if (email.isNotBlank()) email else username)
            .apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)
    fun getDisplayName(): String? = prefs.getString(KEY_DISPLAY_NAME, null)
    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)
    fun getPin(): String? = prefs.getString(KEY_PIN, null)
    // Alias untuk PIN (disimpan di key garleria_code)
    fun getGarleriaCode(): String? = prefs.getString(KEY_PIN, null)
    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)

    /**
     * UUID per-install. Di-generate sekali saat belum ada, lalu disimpan.
     */
    fun getDeviceUuid(): String {
        val cached = prefs.getString(KEY_DEVICE_UUID, null)
        // An empty stored value counts as absent and is replaced with a new UUID.
        if (!cached.isNullOrEmpty()) return cached
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UUID, generated).apply()
        return generated
    }

    /**
     * Removes only the token; the other session fields stay until clearSession.
     */
    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_USERNAME).remove(KEY_DISPLAY_NAME).remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_PIN).remove(KEY_EMAIL).apply()
    }

    fun saveLastMomentTimestamp(timestamp: Long) {
        prefs.edit().putLong(KEY_LAST_MOMENT_TIMESTAMP, timestamp).apply()
    }

    fun getLastMomentTimestamp(): Long {
        // Returns 0 when no timestamp was ever saved.
        return prefs.getLong(KEY_LAST_MOMENT_TIMESTAMP, 0L)
    }

    companion object {
        private const val TAG = "TokenStore"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_USERNAME = "username"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PIN = "garleria_code"
        private const val KEY_EMAIL = "email"
        private const val KEY_LAST_MOMENT_TIMESTAMP = "last_moment_timestamp"
        private const val KEY_DEVICE_UUID = "device_uuid"
    }
}
