// Stand-in for the maps-compose members GoogleMap, MapProperties, MapUiSettings, Marker,
// MarkerState, Polyline and the camera position state, written for this project because the real
// renderer needs Google Play services on a device. It draws a plain background with the lines and
// markers over it: no tiles, no gestures, no network.
package com.google.maps.android.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

enum class CameraMoveStartedReason { UNKNOWN, NO_MOVEMENT_YET, GESTURE, API_ANIMATION, DEVELOPER_ANIMATION }

/** Camera of a [GoogleMap]. Moves happen at once, so [isMoving] is always false. */
class CameraPositionState {
    var position by mutableStateOf(CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f))
    val isMoving: Boolean = false
    var cameraMoveStartedReason by mutableStateOf(CameraMoveStartedReason.NO_MOVEMENT_YET)
        private set

    /** Moves the camera to the update's position at once; the duration is ignored. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun animate(update: CameraUpdate, durationMs: Int) {
        cameraMoveStartedReason = CameraMoveStartedReason.DEVELOPER_ANIMATION
        position = update.position
    }
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}): CameraPositionState =
    remember { CameraPositionState().apply(init) }

class MapProperties(
    val isBuildingEnabled: Boolean,
    val isMyLocationEnabled: Boolean,
    val mapStyleOptions: MapStyleOptions?
)

class MapUiSettings(
    val compassEnabled: Boolean,
    val zoomControlsEnabled: Boolean,
    val myLocationButtonEnabled: Boolean,
    val mapToolbarEnabled: Boolean,
    val scrollGesturesEnabled: Boolean,
    val zoomGesturesEnabled: Boolean,
    val rotationGesturesEnabled: Boolean,
    val tiltGesturesEnabled: Boolean
)

class MarkerState(val position: LatLng)

private val LocalCameraPositionState = staticCompositionLocalOf<CameraPositionState> {
    error("Map content must be placed inside GoogleMap")
}

/**
 * Draws a plain background in the first colour of the map style (grey without one) and the
 * [content] over it. [onMapLoaded] is called once.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun GoogleMap(
    modifier: Modifier,
    cameraPositionState: CameraPositionState,
    properties: MapProperties,
    uiSettings: MapUiSettings,
    onMapLoaded: () -> Unit,
    content: @Composable () -> Unit
) {
    val background = remember(properties.mapStyleOptions) {
        val hex = properties.mapStyleOptions?.let { Regex("\"color\"\\s*:\\s*\"([^\"]+)\"").find(it.json) }?.groupValues?.get(1)
        hex?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: Color(0xFF9E9E9E)
    }
    LaunchedEffect(Unit) { onMapLoaded() }
    Box(modifier.clipToBounds().background(background)) {
        CompositionLocalProvider(LocalCameraPositionState provides cameraPositionState, content = content)
    }
}

/** Draws [points] as a line of [width] px; [geodesic] is ignored. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun Polyline(points: List<LatLng>, color: Color, width: Float, geodesic: Boolean, zIndex: Float) {
    val camera = LocalCameraPositionState.current
    Canvas(Modifier.fillMaxSize().zIndex(zIndex)) {
        val position = camera.position
        drawPoints(points.map { toScreen(it, position) }, PointMode.Polygon, color, width, StrokeCap.Round)
    }
}

/**
 * Draws the icon with its [anchor] point on the position, or a small red dot without an icon. A
 * flat marker's rotation is from north, so it turns with the map. The title is the node's
 * content description; [snippet] is not shown.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun Marker(
    state: MarkerState,
    title: String,
    snippet: String? = null,
    icon: BitmapDescriptor? = null,
    anchor: Offset = Offset(0.5f, 1f),
    flat: Boolean = false,
    rotation: Float = 0f,
    zIndex: Float = 0f
) {
    val camera = LocalCameraPositionState.current
    val image = remember(icon) { icon?.bitmap?.asImageBitmap() }
    Canvas(Modifier.fillMaxSize().zIndex(zIndex).semantics { contentDescription = title }) {
        val position = camera.position
        val point = toScreen(state.position, position)
        if (image == null) {
            drawCircle(Color.Red, 6.dp.toPx(), point)
        } else {
            rotate(if (flat) rotation - position.bearing else rotation, point) {
                drawImage(image, point - Offset(anchor.x * image.width, anchor.y * image.height))
            }
        }
    }
}

/**
 * Places [point] around the camera target by Web-Mercator scale (256·2^zoom px per world at this
 * density), turned by -bearing so the camera's heading points up. Tilt is ignored.
 */
private fun DrawScope.toScreen(point: LatLng, camera: CameraPosition): Offset {
    val world = 256.0 * 2.0.pow(camera.zoom.toDouble()) * density
    val dx = (point.longitude - camera.target.longitude) / 360.0 * world
    val dy = (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world
    val angle = Math.toRadians(-camera.bearing.toDouble())
    return Offset(
        (size.width / 2 + dx * cos(angle) - dy * sin(angle)).toFloat(),
        (size.height / 2 + dx * sin(angle) + dy * cos(angle)).toFloat()
    )
}

/** Mercator y as a fraction of the world, growing southwards. */
private fun mercatorY(latitude: Double): Double {
    val s = sin(Math.toRadians(latitude))
    return -ln((1 + s) / (1 - s)) / (4 * PI)
}
