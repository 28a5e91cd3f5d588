/*
 * Collects device location from two sources and turns each fix into a LocationPoint that is
 * exposed through a StateFlow. The sources are the fused provider, which also supplies its cached
 * last fix, and the platform LocationManager's GPS provider when that provider is enabled at
 * start. startTracking checks permission first, then calls stopTracking so the listener fields
 * hold only the newest registration. Both sources deliver on the main looper and all go through
 * processLocationUpdate. That method hands the write to a single-threaded slice of the default
 * dispatcher.
 */
package cl.belmevio.location.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import cl.belmevio.core.concurrent.DispatcherProvider
import cl.belmevio.core.domain.model.LocationPoint
import cl.belmevio.location.domain.LocationTracker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class AndroidLocationTracker @Inject constructor(
    @ApplicationContext private val context: Context,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val dispatchers: DispatcherProvider
) : LocationTracker {

    /**
     * Nothing here cancels this scope, so it lives as long as this singleton instance.
     */
    private val scope = CoroutineScope(dispatchers.default.limitedParallelism(1))

    /**
     * Null until the first fix arrives; stopTracking does not reset it, so the last point stays
     * visible after tracking stops.
     */
    private val _currentLocation = MutableStateFlow<LocationPoint?>(null)
    override val currentLocation: StateFlow<LocationPoint?> = _currentLocation.asStateFlow()

    private val _isTracking = MutableStateFlow(false)
    override val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    /**
     * Starts true before any check; checkGpsHardwareStatus can lower it, and any arriving fix sets
     * it back to true.
     */
    private val _isGpsEnabled = MutableStateFlow(true)
    override val isGpsEnabled: StateFlow<Boolean> = _isGpsEnabled.asStateFlow()

    /**
     * These hold the current registrations so stopTracking can remove exactly those; both are null
     * while not tracking.
     */
    private var locationCallback: LocationCallback? = null
    private var rawLocationListener: LocationListener? = null
    private var lastValidLocation: Location? = null

    override fun checkGpsHardwareStatus(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Either provider counts, so GPS off with network on still gives true; a missing
        // LocationManager gives false.
        val enabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
                      locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        // Reporting the result also updates isGpsEnabled.
        _isGpsEnabled.value = enabled
        return enabled
    }

    override fun hasLocationPermission(): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either grant is enough, so a coarse-only grant returns true.
        return fineLocation || coarseLocation
    }

    /**
     * Permission is checked through hasLocationPermission before any request, and a
     * SecurityException from the requests is caught below.
     */
    @SuppressLint("MissingPermission")
    override fun startTracking(intervalMs: Long) {
        // Refreshes isGpsEnabled even when the permission check below returns early.
        checkGpsHardwareStatus()
        // Without permission, any existing registration and isTracking stay as they were.
        if (!hasLocationPermission()) return
        // A second start replaces the listeners of the first, so stopTracking() releases them all.
        stopTracking()

        // Uses the given interval and accepts updates twice as fast. A zero distance
        // filter keeps fixes coming while stationary. The first fix may be coarse because it does
        // not wait for accuracy.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .setMinUpdateDistanceMeters(0f)
            .setWaitForAccurateLocation(false)
            .build()

        // Re-checks provider status on each batch, then processes the batch's fixes in order.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                checkGpsHardwareStatus()
                for (location in result.locations) {
                    processLocationUpdate(location)
                }
            }
        }

        // If a request throws, isTracking ends false, but a callback already stored in its field
        // is still removed by a later stopTracking.
        try {
            // Emitir localización rapida en caso de que ya exista en el cache del sistema
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                location?.let { processLocationUpdate(it) }
            }

            // Updates arrive on the main thread; processLocationUpdate moves the state write off
            // it.
            fusedLocationClient.requestLocationUpdates(
                request,
                locationCallback!!,
                Looper.getMainLooper()
            )

            // LocationListener nativo de respaldo para captura cruda del chip GPS
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locationManager != null && hasLocationPermission()) {
                rawLocationListener = LocationListener { location ->
                    processLocationUpdate(location)
                }
                // GPS is checked only at start, so a GPS provider enabled later is not listened to
                // until startTracking runs again.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        intervalMs,
                        0f,
                        rawLocationListener!!,
                        Looper.getMainLooper()
                    )
                }
            }

            // Set once the fused request is made, whether or not the GPS listener was registered.
            _isTracking.value = true
        } catch (e: SecurityException) {
            _isTracking.value = false
        }
    }

    /**
     * With nothing registered, both lets skip and only isTracking is set false.
     */
    override fun stopTracking() {
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationCallback = null
        rawLocationListener?.let { listener ->
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            locationManager?.removeUpdates(listener)
        }
        rawLocationListener = null
        _isTracking.value = false
    }

    /**
     * Fixes from all sources are accepted without filtering by accuracy or age. Missing bearing or
     * speed becomes 0, and a speed of 10 m/s becomes 36 km/h.
     */
    private fun processLocationUpdate(location: Location) {
        _isGpsEnabled.value = true
        lastValidLocation = location
        val point = LocationPoint(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            bearing = if (location.hasBearing()) location.bearing else 0f,
            speedKmh = if (location.hasSpeed()) location.speed * 3.6f else 0f, // m/s a km/h
            accuracy = location.accuracy,
            timestamp = location.time
        )
        // The write happens asynchronously on the default dispatcher, one at a time in arrival
        // order, so currentLocation updates after this returns.
        scope.launch { _currentLocation.value = point }
    }
}
