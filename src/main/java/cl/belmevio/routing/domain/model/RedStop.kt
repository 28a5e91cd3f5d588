/*
 * One stop with its codes, names, coordinates and sequenceNumber position.
 */
package cl.belmevio.routing.domain.model

data class RedStop(
    val id: String,
    val stopCode: String,
    val stopName: String,
    val streetName: String,
    val sequenceNumber: Int,
    val latitude: Double,
    val longitude: Double
)
