/*
 * Binds SearchRepository to SearchRepositoryImpl with @Binds, scoped as a singleton so one
 * implementation instance is shared.
 */
package cl.belmevio.search.di

import cl.belmevio.search.data.repository.SearchRepositoryImpl
import cl.belmevio.search.domain.repository.SearchRepository

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class SearchModule {

    @Binds
    @Singleton
    abstract fun bindSearchRepository(impl: SearchRepositoryImpl): SearchRepository
}
