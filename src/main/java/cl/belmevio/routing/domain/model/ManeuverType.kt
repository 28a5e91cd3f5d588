/*
 * Maneuver kinds that a navigation guidance result can report.
 */
package cl.belmevio.routing.domain.model

enum class ManeuverType {
    STRAIGHT,
    TURN_LEFT,
    TURN_RIGHT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    U_TURN,
    ARRIVED_STOP,
    OFF_ROUTE
}
