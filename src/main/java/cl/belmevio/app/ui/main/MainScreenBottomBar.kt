/*
 * Builds a bordered bottom bar from a MainUiState snapshot: a drag-handle row hinting that the
 * menu opens with an upward swipe, then a row with a circular speed badge and optional route
 * details on the left and optional stop-progress guidance on the right. Every value comes from
 * uiState.value read during composition, so changes to that State trigger recomposition. The bar
 * keeps no state of its own, and the route and guidance blocks are left out entirely when their
 * values are null.
 */
package cl.belmevio.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.belmevio.app.ui.auth.GlassBorder
import cl.belmevio.app.ui.auth.RedAccent
import cl.belmevio.app.ui.auth.RedLight

/**
 * Receives the State holder rather than a plain MainUiState, and reads value at each use site
 * inside the layout.
 */
@Composable
internal fun MainScreenBottomBar(uiState: State<MainUiState>) {
  // Only a rounded border is drawn here, with no background, so whatever lies beneath the bar
  // shows through inside the 26dp outline.
  Column(modifier = Modifier.border(width = 1.5.dp, color = GlassBorder, shape = RoundedCornerShape(26.dp))
     .padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // The handle row is purely visual: an arrow plus a 38x4dp pill, and the arrow's Spanish
    // content description carries the swipe hint for accessibility services.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
      Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = "Deslizar hacia arriba para abrir menú", modifier = Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.75f))
      Spacer(modifier = Modifier.width(4.dp))
      Box(modifier = Modifier.width(38.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.55f)))
    }
    Spacer(modifier = Modifier.height(4.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        val userLocation = uiState.value.userLocation
        // toInt truncates toward zero, so 49.9 km/h shows as 49, and a missing location shows 0.
        val currentSpeed: Int = if (userLocation != null) userLocation.speedKmh.toInt() else 0
        // The speed badge turns red above 50 km/h
        val isOverSpeed: Boolean = currentSpeed > 50
        // The over-speed test uses the truncated integer, so 50.9 km/h becomes 50 and keeps the
        // normal gradient, while 51.0 switches to the red one. The negative y offset lifts the
        // 54dp badge above the row's baseline without changing its measured size.
        Box(modifier = Modifier.offset(y = (-6).dp).size(54.dp).clip(CircleShape).background(if (isOverSpeed) Brush.linearGradient(listOf(Color.Red, Color(0xFFB71C1C))) else Brush.linearGradient(listOf(RedLight, GlassRedDeep))).border(2.dp, RedAccent, CircleShape), contentAlignment = Alignment.Center) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = currentSpeed.toString(), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, lineHeight = 19.sp)
            Text(text = "km/h", color = Color.White.copy(0.9f), fontSize = 9.sp, fontWeight = FontWeight.Bold, lineHeight = 9.sp)
          }
        }
        // The spacer sits inside the null check, so no gap is left beside the badge when no route
        // is selected.
        val route = uiState.value.selectedRoute
        if (route != null) {
          Spacer(modifier = Modifier.width(8.dp))
          Column(horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
              Text(text = route.serviceCode, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
              Spacer(modifier = Modifier.width(4.dp))
              Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFFFD600)).padding(horizontal = 4.dp, vertical = 1.dp), contentAlignment = Alignment.TopStart) {
                Text(text = route.direction, color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Black)
              }
            }
            // The destination is capped at 110dp and one line, with an ellipsis, so long names
            // cannot push the guidance column off the row.
            Text(text = route.destinationName, modifier = Modifier.widthIn(max = 110.dp), color = Color.White.copy(0.85f), fontSize = 10.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
          }
        }
      }
      val guidance = uiState.value.guidance
      if (guidance != null) {
        // Remaining stops are clamped at zero. For example, a total of 12 with index 9 gives 3,
        // while index 14 gives 0 rather than a negative count.
        val remainingStops: Int = maxOf(0, guidance.totalStops - guidance.currentStopIndex)
        Column(horizontalAlignment = Alignment.End) {
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Default.Place, contentDescription = null, modifier = Modifier.size(15.dp), tint = RedAccent)
            Spacer(modifier = Modifier.width(4.dp))
            Text(text = "Paradero " + guidance.currentStopIndex + " de " + guidance.totalStops, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
          }
          Text(text = "Faltan " + remainingStops + " paraderos", color = Color(0xFFFFD600), fontSize = 11.sp, fontWeight = FontWeight.Bold)
          Spacer(modifier = Modifier.height(3.dp))
          // The totalStops check avoids dividing by zero, and a zero total shows an empty bar. For
          // example, index 9 of 12 gives 0.75.
          val progress: Float = if (guidance.totalStops > 0) guidance.currentStopIndex.toFloat() / guidance.totalStops else 0.0F
          // The Float progress overload is used here, so the value is fixed on each composition
          // and not supplied through a lambda.
          LinearProgressIndicator(progress = progress, modifier = Modifier.width(135.dp).height(5.dp).clip(RoundedCornerShape(3.dp)), color = RedAccent, trackColor = Color.White.copy(0.2f))
        }
      }
    }
  }
}
