/*
 * Tells Dagger to supply IncidentRepositoryImpl wherever IncidentRepository is injected, keeping
 * one instance per singleton component.
 */
package cl.belmevio.incidents.di

import cl.belmevio.incidents.data.repository.IncidentRepositoryImpl
import cl.belmevio.incidents.domain.repository.IncidentRepository
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class IncidentModule {

    @Binds
    @Singleton
    abstract fun bindIncidentRepository(
        impl: IncidentRepositoryImpl
    ): IncidentRepository
}
