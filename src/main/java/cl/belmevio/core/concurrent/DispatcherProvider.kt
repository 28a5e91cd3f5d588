package cl.belmevio.core.concurrent

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Interfaz para coordinar los despachadores de Kotlin.
 */
interface DispatcherProvider {
    /**
     * Consumers inject this interface; Hilt binds it to DefaultDispatcherProvider.
     */
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
}
