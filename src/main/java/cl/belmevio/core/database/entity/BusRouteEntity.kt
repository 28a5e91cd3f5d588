/*
 * Room row for one bus route, keyed by routeId; colorHex and polylineJson are stored as raw
 * strings and not parsed here.
 */
package cl.belmevio.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bus_routes")
data class BusRouteEntity(
    @PrimaryKey val routeId: String,
    val serviceCode: String,
    val destinationName: String,
    val direction: String,
    val colorHex: String,
    val polylineJson: String
)
