/*
 * Immutable record of an announced detour for one service and direction, with replacement path,
 * closures and color.
 */
package cl.belmevio.routing.domain.model

/**
 * Only id, serviceCode, title, description and detourPoints must be given; the rest have defaults.
 */
data class OfficialDetour(
    val id: String,
    val serviceCode: String,
    val direction: String = "IDA",
    val title: String,
    val description: String,
    val activeDaysOfWeek: List<Int> = emptyList(),
    val isAlwaysActive: Boolean = true,
    val detourPoints: List<RoutePoint>,
    val detourColorHex: String = "#FFAB00",
    val closurePoints: List<RoutePoint> = emptyList() // Optional points defining closed streets
)
