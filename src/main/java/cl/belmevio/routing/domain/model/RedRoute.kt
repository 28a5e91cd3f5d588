/*
 * One service's drawn path for a direction, with destination and display color.
 */
package cl.belmevio.routing.domain.model

data class RedRoute(
    val routeId: String,
    val serviceCode: String,
    val destinationName: String,
    val direction: String,
    val colorHex: String, // e.g. "#FF0000" or "#0000FF"
    val pathPoints: List<RoutePoint>
)
