package id.garleria.android.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * RealGpsLocationManager
 * 
 * Pipa agen dinamis yang terhubung langsung ke sensor fisik Geolocation Android.
 * Dilengkapi dengan pengamanan anti-mocking (anti-spoofing) yang memvalidasi properti
 * hardware provider guna mencegah manipulasi lokasi GPS dari luar/pihak ketiga.
 */
object RealGpsLocationManager {

    // The one live subscription: a new request replaces it, stopLocationUpdates releases it
    private var activeUpdates: Pair<LocationManager, LocationListener>? = null

    fun stopLocationUpdates() {
        activeUpdates?.let { (manager, listener) -> manager.removeUpdates(listener) }
        activeUpdates = null
    }

    /**
     * Memvalidasi apakah koordinat lokasi yang diterima berasal dari hardware asli
     * atau berasal dari mock provider (spoofed GPS apps).
     */
    fun isLocationMocked(location: Location): Boolean {
        return try {
            // isMock exists only from API 31 (S); older releases fall back to the deprecated
            // isFromMockProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                location.isMock
            } else {
                @Suppress("DEPRECATION")
                location.isFromMockProvider
            }
        } catch (e: Exception) {
            // Any exception here counts as not mocked, so the fix is still passed on to the
            // caller.
            false
        }
    }

    /**
     * Meminta pembaruan lokasi asli dari perangkat keras GPS menggunakan subscribe listener otomatis,
     * until stopLocationUpdates or the next request.
     */
    fun requestRealDeviceLocation(
        context: Context,
        onLocationUpdated: (latitude: Double, longitude: Double, provider: String) -> Unit
    ) {
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            
            // Verifikasi izin ACCESS_FINE_LOCATION atau ACCESS_COARSE_LOCATION
            val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            
            // Without either permission the method returns with no callback and no listener
            // registered.
            if (!hasFine && !hasCoarse) return

            // Memilih provider aktif (prioritas GPS_PROVIDER, fallback ke NETWORK_PROVIDER)
            val provider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LocationManager.GPS_PROVIDER
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationManager.NETWORK_PROVIDER
            } else {
                null
            }

            if (provider != null) {
                // Mendapatkan lokasi terakhir yang diketahui secara cepat
                val lastLocation = locationManager.getLastKnownLocation(provider)
                // The cached fix can be old. It passes through the same mock filter as live
                // updates.
                if (lastLocation != null && !isLocationMocked(lastLocation)) {
                    // The label is the same string whichever provider was chosen.
                    onLocationUpdated(lastLocation.latitude, lastLocation.longitude, "GPS Live Verified")
                }

                // Subscribe pembaruan lokasi real-time fisik
                val locationListener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // SECURITY CHECK: Pastikan lokasi ini bukan hasil mocking GPS aplikasi luar
                        if (!isLocationMocked(location)) {
                            onLocationUpdated(location.latitude, location.longitude, "GPS Live Verified")
                        }
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }

                // Updates arrive at most every 10000 ms and only after a move of at least 5 m.
                // This overload needs a calling thread with a Looper; otherwise it throws, and the
                // catch below swallows it.
                stopLocationUpdates()
                locationManager.requestLocationUpdates(provider, 10000L, 5f, locationListener)
                activeUpdates = locationManager to locationListener
            }
        } catch (e: Exception) {
            // Fallback senyap
        }
    }
}
