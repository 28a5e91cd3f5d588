/*
 * Provides Hilt bindings in the singleton component: the fused location client is built from the
 * application context, and LocationTracker resolves to AndroidLocationTracker.
 */
package cl.belmevio.location.di

import android.content.Context
import cl.belmevio.location.data.AndroidLocationTracker
import cl.belmevio.location.domain.LocationTracker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object LocationModule {

    @Provides
    @Singleton
    fun provideFusedLocationProviderClient(
        @ApplicationContext context: Context
    ): FusedLocationProviderClient {
        // Scoped by @Singleton, so this client is built once and every injection point shares it.
        return LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * AndroidLocationTracker is itself a singleton, so every LocationTracker is the same instance.
     */
    @Provides
    fun provideLocationTracker(tracker: AndroidLocationTracker): LocationTracker {
        return tracker
    }
}
