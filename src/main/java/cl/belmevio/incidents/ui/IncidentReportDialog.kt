/*
 * Shows a modal dialog that lists every incident type as a tappable row, and also defines a shared
 * close icon composable. Tapping a row calls onReport with that type and then onDismiss, so the
 * caller both records the choice and hides the dialog. A dismiss request from the Dialog only
 * calls onDismiss, and onDismiss is also handed to DialogHeader. The caller decides whether the
 * dialog is shown, so it must stop composing the dialog when onDismiss is called.
 */
package cl.belmevio.incidents.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cl.belmevio.app.ui.auth.DialogHeader
import cl.belmevio.app.ui.auth.GlassCardBg
import cl.belmevio.incidents.domain.model.IncidentType

// Icono de cierre del diálogo de reporte
val closeIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cerrar",
        tint = Color.White.copy(alpha = 0.7f)
    )
}

/**
 * Lists every IncidentType; a choice is reported and then the dialog closes.
 */
@Composable
fun IncidentReportDialog(
    onDismiss: () -> Unit,
    onReport: (IncidentType) -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = GlassCardBg) {
            Column(modifier = Modifier.padding(20.dp)) {
                DialogHeader("Reportar incidente", onDismiss)
                // Rows follow the enum's declaration order, so reordering the IncidentType
                // constants also reorders this list.
                IncidentType.entries.forEach { type ->
                    Text(
                        "${type.iconEmoji} ${type.displayName}",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // onReport runs before onDismiss, so a caller that hides the
                                // dialog in onDismiss still receives the selected type first.
                                onReport(type)
                                onDismiss()
                            }
                            .padding(vertical = 12.dp)
                    )
                }
            }
        }
    }
}
