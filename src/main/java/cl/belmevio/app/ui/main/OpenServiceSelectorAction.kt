/*
 * Callable action with no arguments that opens the service selector by setting the shared flag to
 * true.
 */
package cl.belmevio.app.ui.main

import androidx.compose.runtime.MutableState

internal class OpenServiceSelectorAction(
    private val isServiceSelectorOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isServiceSelectorOpen.value = true
    }
}
