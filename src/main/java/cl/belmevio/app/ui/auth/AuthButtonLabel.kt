/*
 * Draws what sits inside an auth button: a small white spinner while loading, otherwise a bold
 * label picked by the register-mode flag. The loading flag is fixed when the instance is built,
 * while the mode is read from shared state on each composition.
 */
package cl.belmevio.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AuthButtonLabel(
    private val isLoading: Boolean,
    private val isRegisterModeState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Loading takes priority over mode, so no label text shows while a request runs.
        if (isLoading) {
            CircularProgressIndicator(
                color = Color.White,
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.5.dp
            )
        } else {
            Text(
                text = if (isRegisterModeState.value) {
                    "Crear Cuenta"
                } else {
                    "Ingresar"
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
