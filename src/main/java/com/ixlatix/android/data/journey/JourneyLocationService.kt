/*
 * Turns the device position, a typed address or bare coordinates into JourneyLocationPoint values,
 * and estimates travel minutes between two points. currentLocation checks the permission, picks a
 * provider and waits for one fix from a callback inside a coroutine. It then labels that fix
 * through reverseLabel, or through formatLatLon when no address is found. geocode and reverseLabel
 * run the blocking Geocoder lookups on the IO dispatcher and turn any exception into null. Both
 * share one lazily created geocoder, and compactAddress builds the label from the returned
 * Address.
 */
package com.ixlatix.android.data.journey

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class JourneyLocationService(context: Context) {
    /**
     * Only the application context is kept, so the service never holds the shorter-lived context
     * it was built with.
     */
    private val appContext = context.applicationContext
    /**
     * Created on first use and reused by every lookup; the default locale makes the address labels
     * follow the device language.
     */
    private val geocoder by lazy { Geocoder(appContext, Locale.getDefault()) }

    suspend fun currentLocation(): Result<JourneyLocationPoint> {
        // Either coarse or fine permission is enough to pass this check; the precise grant only
        // decides whether GPS can be chosen below.
        if (!hasLocationPermission()) {
            return Result.failure(IllegalStateException("Standortfreigabe erforderlich"))
        }

        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return Result.failure(IllegalStateException("Standortdienst nicht verfuegbar"))

        // GPS wins when both providers are enabled and precise location is granted (GPS throws
        // with the coarse grant alone); otherwise network is used.
        val provider = when {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return Result.failure(IllegalStateException("Kein aktiver Standortanbieter"))
        }

        // Suspends until the one-shot callback fires. Each call makes its own single-thread
        // executor and shuts it down inside the callback. A null result means no fix could be
        // obtained, and it becomes a failure.
        val location = suspendCancellableCoroutine<Location?> { continuation ->
            val executor = Executors.newSingleThreadExecutor()
            LocationManagerCompat.getCurrentLocation(
                locationManager,
                provider,
                null as CancellationSignal?,
                executor,
            ) { result: Location? ->
                executor.shutdown()
                continuation.resume(result)
            }
        } ?: return Result.failure(IllegalStateException("Aktuelle Position konnte nicht ermittelt werden"))

        // Falls back to coordinate text when the reverse lookup gives no usable address.
        val point = JourneyLocationPoint(
            label = reverseLabel(location.latitude, location.longitude)
                ?: formatLatLon(location.latitude, location.longitude),
            latitude = location.latitude,
            longitude = location.longitude,
        )
        return Result.success(point)
    }

    suspend fun geocode(query: String): Result<JourneyLocationPoint> {
        val cleanQuery = query.trim()
        // A query of only whitespace is rejected before the geocoder is touched.
        if (cleanQuery.isBlank()) return Result.failure(IllegalArgumentException("Adresse fehlt"))
        if (!Geocoder.isPresent()) return Result.failure(IllegalStateException("Adresssuche ist auf diesem Geraet nicht verfuegbar"))

        // This is the deprecated synchronous overload, which blocks, so it is moved onto
        // Dispatchers.IO.
        @Suppress("DEPRECATION")
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // Asks for at most one match. A thrown error, such as a network failure, becomes
                // null and is reported as "not found".
                geocoder.getFromLocationName(cleanQuery, 1)?.firstOrNull()
            }.getOrNull()
        } ?: return Result.failure(IllegalStateException("Adresse konnte nicht gefunden werden"))

        return Result.success(
            JourneyLocationPoint(
                label = compactAddress(result) ?: cleanQuery,
                latitude = result.latitude,
                longitude = result.longitude,
            ),
        )
    }

    /**
     * This never fails: without a geocoder or an address, the label is just the formatted
     * coordinates.
     */
    suspend fun reverse(latitude: Double, longitude: Double): JourneyLocationPoint =
        JourneyLocationPoint(
            label = reverseLabel(latitude, longitude) ?: formatLatLon(latitude, longitude),
            latitude = latitude,
            longitude = longitude,
        )

    fun etaMinutes(origin: JourneyLocationPoint, destination: JourneyLocationPoint): Int {
        val distanceMeters = FloatArray(1)
        // Measures straight-line distance on the ellipsoid, not road distance.
        Location.distanceBetween(
            origin.latitude,
            origin.longitude,
            destination.latitude,
            destination.longitude,
            distanceMeters,
        )
        // 75 m per minute is 4.5 km/h.
        val averageCitySpeedMetersPerMinute = 75.0
        // Partial minutes round up, and the result is clamped to 1..240. For example, 1000 m gives
        // 13.3, which becomes 14. A distance of 0 m gives 0, which becomes 1, and 20 km gives 267,
        // which becomes 240.
        return ceil(distanceMeters[0] / averageCitySpeedMetersPerMinute).toInt().coerceIn(1, 240)
    }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns null when no geocoder exists, when the lookup throws, or when no address or usable
     * part comes back.
     */
    private suspend fun reverseLabel(latitude: Double, longitude: Double): String? {
        if (!Geocoder.isPresent()) return null
        @Suppress("DEPRECATION")
        val result = withContext(Dispatchers.IO) {
            runCatching {
                geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
            }.getOrNull()
        }
        return result?.let(::compactAddress)
    }

    private fun compactAddress(address: Address): String? {
        // For example, thoroughfare "Hauptstrasse", featureName "12" and locality "Berlin" give
        // "Hauptstrasse, 12, Berlin". featureName is dropped when it equals the thoroughfare, and
        // distinct removes any other repeated part.
        val parts = listOfNotNull(
            address.thoroughfare,
            address.featureName?.takeIf { it != address.thoroughfare },
            address.locality,
        ).distinct()
        // When all parts are null, the joined string is empty and null is returned, so callers use
        // their own fallback.
        return parts.joinToString(", ").takeIf { it.isNotBlank() }
    }

    private fun formatLatLon(latitude: Double, longitude: Double): String =
        "${String.format(Locale.US, "%.5f", latitude)}, ${String.format(Locale.US, "%.5f", longitude)}"
}
