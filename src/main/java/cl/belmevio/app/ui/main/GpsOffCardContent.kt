/*
 * Shows a GPS-off warning as one row inside a parent column: a white icon, a two-line message that
 * fills the spare width, and a button that asks for location permission. It holds no state of its
 * own. The context and the permission launcher come from the caller and are passed unchanged to
 * requestLocationPermission when the button is clicked.
 */
package cl.belmevio.app.ui.main

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this is declared on ColumnScope, it can only be called from inside a Column's content
 * block.
 */
@Composable
internal fun ColumnScope.GpsOffCardContent(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.GpsOff,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(32.dp)
        )
        Spacer(Modifier.width(12.dp))

        // This weight(1f) belongs to the enclosing Row, so the text takes all width left after the
        // icon, spacer and button, which pushes the button to the right edge.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text("⚠️ GPS desactivado", fontWeight = FontWeight.Black, color = Color.White, fontSize = 15.sp)
            Text("Activa el GPS o presiona DEMO.", fontSize = 12.sp, color = Color.White.copy(alpha = 0.9f))
        }

        // The click delegates to requestLocationPermission, which receives a launcher whose result
        // maps each permission name to whether it was granted.
        Button(
            onClick = { requestLocationPermission(context, permissionLauncher) },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color(0xFFD32F2F)
            )
        ) { Text("Activar GPS", fontWeight = FontWeight.Black) }
    }
}
