/*
 * Carries one guidance snapshot: the next stop and distances, the off-route state with its rejoin
 * point, and the upcoming maneuver with its coordinates.
 */
package cl.belmevio.routing.domain.model

/**
 * The defaults describe a straight, on-route state, and any coordinate left unset reads as 0.0.
 */
data class NavigationGuidance(
    val nextStop: RedStop?,
    val distanceToNextStopMeters: Int,
    val totalStops: Int,
    val currentStopIndex: Int,
    val maneuverInstruction: String,
    val isOffRoute: Boolean = false,
    val offRouteDistanceMeters: Int = 0,
    val rejoinInstruction: String = "",
    val rejoinPoint: RoutePoint? = null,
    val maneuverType: ManeuverType = ManeuverType.STRAIGHT,
    val currentStreetName: String = "",
    val turnStreetName: String = "",
    val distanceToTurnMeters: Int = 0,
    val snappedLatitude: Double = 0.0,
    val snappedLongitude: Double = 0.0,
    val turnLatitude: Double = 0.0,
    val turnLongitude: Double = 0.0
)
