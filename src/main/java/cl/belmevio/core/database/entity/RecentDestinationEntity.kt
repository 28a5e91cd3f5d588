/*
 * Room row for a saved destination; timestamp defaults to the creation time in milliseconds and
 * drives the newest-first ordering in RecentDestinationDao.
 */
package cl.belmevio.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recent_destinations")
data class RecentDestinationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long = System.currentTimeMillis()
)
