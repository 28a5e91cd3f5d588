/*
 * Binds DispatcherProvider to DefaultDispatcherProvider in Hilt's singleton component, so every
 * injection point gets the same instance.
 */
package cl.belmevio.core.concurrent.di

import cl.belmevio.core.concurrent.DefaultDispatcherProvider
import cl.belmevio.core.concurrent.DispatcherProvider
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class DispatchersModule {

    @Binds
    @Singleton
    abstract fun bindDispatcherProvider(
        defaultDispatcherProvider: DefaultDispatcherProvider
    ): DispatcherProvider
}
