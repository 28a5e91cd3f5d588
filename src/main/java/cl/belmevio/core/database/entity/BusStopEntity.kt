/*
 * Room row for one stop on one route; sequenceNumber orders the stops along the route, and id, not
 * stopCode, is the key.
 */
package cl.belmevio.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bus_stops")
data class BusStopEntity(
    @PrimaryKey val id: String,
    val stopCode: String,
    val routeId: String,
    val sequenceNumber: Int,
    val stopName: String,
    val streetName: String,
    val latitude: Double,
    val longitude: Double
)
