/*
 * Exposes the standard kotlinx.coroutines dispatchers through DispatcherProvider as one injectable
 * singleton.
 */
package cl.belmevio.core.concurrent

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Singleton
class DefaultDispatcherProvider @Inject constructor() : DispatcherProvider {
    /**
     * Each getter returns the library's shared dispatcher object, and this class keeps no state of
     * its own.
     */
    override val main: CoroutineDispatcher get() = Dispatchers.Main
    override val io: CoroutineDispatcher get() = Dispatchers.IO
    override val default: CoroutineDispatcher get() = Dispatchers.Default
    override val unconfined: CoroutineDispatcher get() = Dispatchers.Unconfined
}
