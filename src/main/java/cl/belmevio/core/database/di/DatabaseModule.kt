/*
 * Provides the Room database as one application-wide instance built from the application context,
 * and derives both DAOs from it on demand.
 */
package cl.belmevio.core.database.di

import android.content.Context
import androidx.room.Room
import cl.belmevio.core.database.BelmeVioDatabase
import cl.belmevio.core.database.dao.RecentDestinationDao
import cl.belmevio.core.database.dao.RedBusDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideBelmeVioDatabase(
        @ApplicationContext context: Context
    ): BelmeVioDatabase {
        // With destructive fallback, a version change that has no migration deletes and recreates
        // the tables, so all stored data is lost.
        return Room.databaseBuilder(
            context,
            BelmeVioDatabase::class.java,
            "belmevio_santiago.db"
        )
            .fallbackToDestructiveMigration()
            .build()
    }

    /**
     * This provider is unscoped, so each injection calls the DAO getter again, but all of them
     * come from the single database.
     */
    @Provides
    fun provideRecentDestinationDao(database: BelmeVioDatabase): RecentDestinationDao {
        return database.recentDestinationDao()
    }

    @Provides
    fun provideRedBusDao(database: BelmeVioDatabase): RedBusDao {
        return database.redBusDao()
    }
}
