/*
 * Room DAO for bus routes and their stops; the list queries are Flows that re-emit on change, and
 * the inserts upsert whole lists by primary key.
 */
package cl.belmevio.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cl.belmevio.core.database.entity.BusRouteEntity
import cl.belmevio.core.database.entity.BusStopEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RedBusDao {

    /**
     * The ordering is on strings, so service code "10" sorts before "2".
     */
    @Query("SELECT * FROM bus_routes ORDER BY serviceCode ASC")
    fun getAllRoutes(): Flow<List<BusRouteEntity>>

    @Query("SELECT * FROM bus_routes WHERE routeId = :routeId LIMIT 1")
    suspend fun getRouteById(routeId: String): BusRouteEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoutes(routes: List<BusRouteEntity>)

    /**
     * An unknown routeId gives an empty list, and stops come in order along the route.
     */
    @Query("SELECT * FROM bus_stops WHERE routeId = :routeId ORDER BY sequenceNumber ASC")
    fun getStopsForRoute(routeId: String): Flow<List<BusStopEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStops(stops: List<BusStopEntity>)
}
