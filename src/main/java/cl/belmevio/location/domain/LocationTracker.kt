/*
 * Contract for a location source exposing latest fix, tracking and provider flows; startTracking
 * defaults to one-second updates.
 */
package cl.belmevio.location.domain

import cl.belmevio.core.domain.model.LocationPoint
import kotlinx.coroutines.flow.StateFlow

interface LocationTracker {
    val currentLocation: StateFlow<LocationPoint?>
    val isTracking: StateFlow<Boolean>
    val isGpsEnabled: StateFlow<Boolean>

    fun startTracking(intervalMs: Long = 1000L)
    fun stopTracking()
    fun hasLocationPermission(): Boolean
    fun checkGpsHardwareStatus(): Boolean
}
