/*
 * A latitude and longitude pair, compared by value as a data class.
 */
package cl.belmevio.routing.domain.model

data class RoutePoint(
    val latitude: Double,
    val longitude: Double
)
