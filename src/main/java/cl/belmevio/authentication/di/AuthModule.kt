package cl.belmevio.authentication.di

import cl.belmevio.authentication.data.repository.AuthRepositoryImpl
import cl.belmevio.authentication.domain.repository.AuthRepository
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class AuthModule {

    /**
     * Every AuthRepository injection gets one shared AuthRepositoryImpl, so the signed-in profile
     * is the same app-wide.
     */
    @Binds
    @Singleton
    abstract fun bindAuthRepository(
        impl: AuthRepositoryImpl
    ): AuthRepository
}
