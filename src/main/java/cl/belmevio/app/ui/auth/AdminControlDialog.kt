/*
 * Admin form inside an AlertDialog: an email field plus two radio groups, membership and role,
 * each backed by a remembered string state. ChoiceRow binds one option to its group's state. The
 * confirm button hands the three current values to onSave and then closes the dialog.
 */
package cl.belmevio.app.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Lets an admin assign a membership and role; onSave receives email, membership and role.
 */
@Composable
fun AdminControlDialog(
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit
) {
    // Defaults are the first option of each group. Because the states are remembered, they start
    // over each time the dialog enters composition, which MainScreen does only while its open flag
    // is set.
    val email = remember { mutableStateOf("") }
    val membership = remember { mutableStateOf("Gratuita") }
    val role = remember { mutableStateOf("conductor") }

    // Confirm passes the values unchecked, so an empty email reaches onSave, and then calls
    // onDismiss itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = GlassCardBg,
        title = { Text("Panel de administración", color = Color.White, fontWeight = FontWeight.Black) },
        text = {
            Column {
                GlassTextField(email, "Correo del conductor")
                Text("Membresía", color = Color.White, fontWeight = FontWeight.Bold)
                listOf("Gratuita", "Premium", "VIP").forEach { ChoiceRow(it, membership) }
                Text("Rol", color = Color.White, fontWeight = FontWeight.Bold)
                listOf("conductor", "admin").forEach { ChoiceRow(it, role) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(email.value, membership.value, role.value)
                onDismiss()
            }) { Text("Guardar", color = RedAccent, fontWeight = FontWeight.Black) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar", color = Color.White) }
        }
    )
}

@Composable
private fun ChoiceRow(option: String, selected: MutableState<String>) {
    // The whole row is the click target; the RadioButton gets onClick = null so it only draws the
    // selection and does not compete for the tap.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected.value == option) { selected.value = option },
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected.value == option,
            onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = RedAccent, unselectedColor = Color.White.copy(alpha = 0.7f))
        )
        Text(option, color = Color.White)
    }
}
