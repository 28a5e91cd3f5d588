/*
 * Submits the auth form by reading the shared mode flag and form fields on each call and passing
 * them to the sign-up or sign-in callback.
 */
package cl.belmevio.app.ui.auth

import androidx.compose.runtime.MutableState

internal class AuthSignInAction(
    private val onSignUp: (String, String, String) -> Unit,
    private val onSignIn: (String, String) -> Unit,
    private val isRegisterModeState: MutableState<Boolean>,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val fullNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Values are read at call time, so later edits are sent; sign-in mode drops the full name.
        if (isRegisterModeState.value) {
            onSignUp(
                emailState.value,
                passwordState.value,
                fullNameState.value,
            )
        } else {
            onSignIn(
                emailState.value,
                passwordState.value,
            )
        }
    }
}
