// Stand-in for the Google Maps SDK members CameraUpdate, CameraUpdateFactory and MapsInitializer,
// written for this project because the real renderer needs Google Play services on a device.
package com.google.android.gms.maps

import android.content.Context
import com.google.android.gms.maps.model.CameraPosition

/** A camera move: here always to a fixed position. */
class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate(cameraPosition)
}

object MapsInitializer {
    /** Nothing to set up: the stand-in renderer needs no services. */
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context) {}
}
