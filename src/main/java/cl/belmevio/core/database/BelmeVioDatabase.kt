/*
 * Room database with three tables, whose subclass Room generates; each abstract method yields the
 * DAO for those tables.
 */
package cl.belmevio.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import cl.belmevio.core.database.dao.RecentDestinationDao
import cl.belmevio.core.database.dao.RedBusDao
import cl.belmevio.core.database.entity.BusRouteEntity
import cl.belmevio.core.database.entity.BusStopEntity
import cl.belmevio.core.database.entity.RecentDestinationEntity

/**
 * Raising the version after an entity change wipes stored data, because DatabaseModule falls back
 * to destructive migration.
 */
@Database(
    entities = [
        RecentDestinationEntity::class,
        BusRouteEntity::class,
        BusStopEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class BelmeVioDatabase : RoomDatabase() {
    abstract fun recentDestinationDao(): RecentDestinationDao
    abstract fun redBusDao(): RedBusDao
}
