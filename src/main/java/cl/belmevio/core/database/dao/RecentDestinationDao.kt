/*
 * Room DAO for recent destinations; the list is a Flow that re-emits on every table change, newest
 * timestamp first.
 */
package cl.belmevio.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.belmevio.core.database.entity.RecentDestinationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentDestinationDao {

    @Query("SELECT * FROM recent_destinations ORDER BY timestamp DESC")
    fun getRecentDestinations(): Flow<List<RecentDestinationEntity>>

    /**
     * Saving an existing id overwrites that row, so each destination appears once and its new
     * timestamp moves it up.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecentDestination(destination: RecentDestinationEntity)

    @Query("DELETE FROM recent_destinations WHERE id = :id")
    suspend fun deleteRecentDestination(id: String)
}
