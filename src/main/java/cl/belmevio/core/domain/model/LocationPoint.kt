package cl.belmevio.core.domain.model

/**
 * One position fix. Speed is in km/h, bearing in degrees and accuracy in metres.
 */
data class LocationPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double = 0.0,
    val bearing: Float = 0f,
    val speedKmh: Float = 0f,
    val accuracy: Float = 0f,
    val timestamp: Long = 0L
)
