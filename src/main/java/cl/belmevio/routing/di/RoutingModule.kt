/*
 * Dagger module that supplies RedBusRepositoryImpl wherever RedBusRepository is injected.
 */
package cl.belmevio.routing.di

import cl.belmevio.routing.data.repository.RedBusRepositoryImpl
import cl.belmevio.routing.domain.repository.RedBusRepository

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class RoutingModule {

    /**
     * Singleton scope makes the component share one instance.
     */
    @Binds
    @Singleton
    abstract fun bindRedBusRepository(impl: RedBusRepositoryImpl): RedBusRepository
}
