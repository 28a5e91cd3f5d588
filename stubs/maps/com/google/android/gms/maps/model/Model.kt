// Stand-in for the Google Maps SDK model classes (LatLng, LatLngBounds, CameraPosition,
// BitmapDescriptor, MapStyleOptions), written for this project because the real renderer needs
// Google Play services on a device.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

/** The rectangle spanned by its south-west and north-east corners. */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng): Builder = apply {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
        }

        fun build(): LatLngBounds = LatLngBounds(LatLng(south, west), LatLng(north, east))
    }
}

/** Camera target, zoom level, tilt and bearing (degrees clockwise from north). */
data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        fun target(location: LatLng): Builder = apply { target = location }
        fun zoom(zoom: Float): Builder = apply { this.zoom = zoom }
        fun tilt(tilt: Float): Builder = apply { this.tilt = tilt }
        fun bearing(bearing: Float): Builder = apply { this.bearing = bearing }
        fun build(): CameraPosition = CameraPosition(target, zoom, tilt, bearing)
    }
}

/** A marker image; a null bitmap means the default marker. */
class BitmapDescriptor internal constructor(internal val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
    fun defaultMarker(): BitmapDescriptor = BitmapDescriptor(null)
}

/** A map style given as the style JSON array. */
class MapStyleOptions(internal val json: String)
