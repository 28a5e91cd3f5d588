/*
 * Draws a Google Map in Compose with the active route line, an off-route rejoin line, official
 * detours and closures, a turn arrow with a street tag, incident markers, stop markers styled by
 * progress, and the live bus marker. The camera follows the user location while a lock flag is
 * set. A user gesture clears the flag, and either a 6-second idle timer or a change of
 * recenterCounter to a positive value sets it again. The effects share that flag and a
 * last-interaction timestamp, and a 500 ms loop flips a glow flag that swaps the next stop's icon.
 * Marker icons are built once per context through safeCreateDescriptor, which returns the default
 * marker if conversion throws.
 */
package cl.belmevio.map.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import cl.belmevio.core.domain.model.LocationPoint
import cl.belmevio.incidents.domain.model.RoadIncident
import cl.belmevio.map.domain.SantiagoBounds
import cl.belmevio.map.util.GoogleMapStyles
import cl.belmevio.map.util.MapIconFactory
import cl.belmevio.routing.domain.model.ManeuverType
import cl.belmevio.routing.domain.model.NavigationGuidance
import cl.belmevio.routing.domain.model.OfficialDetour
import cl.belmevio.routing.domain.model.RedRoute
import cl.belmevio.routing.domain.model.RedStop
import cl.belmevio.routing.domain.model.RoutePoint
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.delay

/**
 * Only a change of recenterCounter to a positive value recenters the map, so the parent must pass
 * a new number for each request. onStreetNameDiscovered fires once each time nextStop changes to a
 * non-null stop.
 */
@Composable
fun SantiagoMapView(
    modifier: Modifier = Modifier,
    userLocation: LocationPoint?,
    selectedRoute: RedRoute? = null,
    routeStops: List<RedStop> = emptyList(),
    nextStop: RedStop? = null,
    guidance: NavigationGuidance? = null,
    activeIncidents: List<RoadIncident> = emptyList(),
    officialDetours: List<OfficialDetour> = emptyList(),
    is3DViewMode: Boolean = true,
    isOffRoute: Boolean = false,
    rejoinPoint: RoutePoint? = null,
    styleUrl: String = SantiagoBounds.DEFAULT_STYLE_URL,
    isTrackingActive: Boolean = false,
    recenterCounter: Int = 0,
    onStreetNameDiscovered: (String) -> Unit = {},
    onMapReady: () -> Unit = {}
) {
    // The context is the key for every remembered descriptor below, so they are only rebuilt if it
    // changes.
    val context = LocalContext.current
    
    // Inicializar el SDK de Google Maps antes de crear descriptores
    remember(context) {
        // Runs once per context, and any exception is only printed. safeCreateDescriptor
        // initializes the SDK again anyway before each bitmap conversion.
        try {
            MapsInitializer.initialize(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    // Posición inicial de la cámara
    val initialTarget = userLocation?.let { LatLng(it.latitude, it.longitude) } ?: SantiagoBounds.SANTIAGO_CENTER
    // This builder runs only on first composition. Later changes to userLocation or is3DViewMode
    // move the camera only through the effects below.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.Builder()
            .target(initialTarget)
            .zoom(if (is3DViewMode) 17.5f else 15.5f)
            .tilt(if (is3DViewMode) 52f else 0f)
            .bearing(userLocation?.bearing ?: 0f)
            .build()
    }

    // Flipped every 500 ms while a next stop exists, and read only when picking the next stop's
    // icon.
    var isBlinkGlow by remember { mutableStateOf(false) }
    // Starts true, so the first location fix centers the camera on the bus without any user
    // action.
    var isCameraLockedToBus by remember { mutableStateOf(true) }
    // Read only as an effect key, so each new value restarts the idle timer.
    var lastInteractionTimestamp by remember { mutableStateOf(0L) }

    // The glow and plain icons for the next stop are both built up front, so blinking only swaps
    // references and never creates bitmaps on the fly.
    val busIconDescriptor = remember(context) {
        safeCreateDescriptor(context, MapIconFactory.getBusIcon(context))
    }
    val paraderoPasadoDescriptor = remember(context) {
        safeCreateDescriptor(context, MapIconFactory.getParaderoPasadoIcon(context))
    }
    val paraderoProximoDescriptor = remember(context) {
        safeCreateDescriptor(context, MapIconFactory.getParaderoProximoIcon(context, false))
    }
    val paraderoProximoGlowDescriptor = remember(context) {
        safeCreateDescriptor(context, MapIconFactory.getParaderoProximoIcon(context, true))
    }
    val paraderoPendienteDescriptor = remember(context) {
        safeCreateDescriptor(context, MapIconFactory.getParaderoPendienteIcon(context))
    }

    // Observador de gestos del usuario en Compose Camera Position State
    LaunchedEffect(cameraPositionState.isMoving) {
        // Only user gestures unlock the camera. The animate calls below also set isMoving, but
        // their reason is not GESTURE, so following the bus never unlocks itself. The end of a
        // gesture stamps the time again, so the wait counts from the last movement.
        if (cameraPositionState.cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) {
            if (cameraPositionState.isMoving) isCameraLockedToBus = false
            lastInteractionTimestamp = System.currentTimeMillis()
        }
    }

    // Auto-centrado tras 6 segundos de inactividad
    LaunchedEffect(isCameraLockedToBus, lastInteractionTimestamp) {
        // The timestamp is a key, so each gesture's start and end restart the 6000 ms wait, which
        // only runs once the gesture is over. Relocking then restarts the centering effect,
        // because the lock flag is one of its keys.
        if (!isCameraLockedToBus && !cameraPositionState.isMoving) {
            // For example, a drag ending at time t relocks the camera at t + 6000 ms, unless
            // another gesture restamps the time first and cancels this wait.
            delay(6000)
            isCameraLockedToBus = true
        }
    }

    // Parpadeo (500ms) del icono del próximo paradero
    LaunchedEffect(nextStop) {
        // A null stop resets the glow and ends the effect. Otherwise the loop runs until nextStop
        // changes, and the key change cancels it. The loop starts from the current glow value,
        // which may still be true from the previous stop.
        nextStop?.let { onStreetNameDiscovered(it.streetName) } ?: run { isBlinkGlow = false; return@LaunchedEffect }
        while (true) {
            delay(500)
            isBlinkGlow = !isBlinkGlow
        }
    }

    // Centrado dinámico cuando la cámara está bloqueada al bus
    LaunchedEffect(userLocation, is3DViewMode, isCameraLockedToBus) {
        // Every new location, mode switch or relock cancels this coroutine and starts a fresh 100
        // ms move. 3D mode uses zoom 17.5, tilt 52 and the bus heading, while 2D mode uses zoom
        // 15.5 and points north.
        if (isCameraLockedToBus && userLocation != null) {
            val targetLatLng = LatLng(userLocation.latitude, userLocation.longitude)
            val newCamera = CameraPosition.Builder()
                .target(targetLatLng)
                .zoom(if (is3DViewMode) 17.5f else 15.5f)
                .tilt(if (is3DViewMode) 52f else 0f)
                .bearing(if (is3DViewMode) userLocation.bearing else 0f)
                .build()
            
            // Animación corta de 100ms
            val update = CameraUpdateFactory.newCameraPosition(newCamera)
            cameraPositionState.animate(update, durationMs = 100)
        }
    }

    // React to parent's recenter command
    LaunchedEffect(recenterCounter) {
        // The initial value of 0 is skipped, so nothing recenters on first composition. The target
        // falls back from the user location to the route's first path point, then to the city
        // center. Here the 2D zoom is 16, not the 15.5 used while following.
        if (recenterCounter > 0) {
            isCameraLockedToBus = true
            val defaultPoint = selectedRoute?.pathPoints?.firstOrNull()
            val targetLatLng = userLocation?.let { LatLng(it.latitude, it.longitude) }
                ?: defaultPoint?.let { LatLng(it.latitude, it.longitude) }
                ?: SantiagoBounds.SANTIAGO_CENTER

            cameraPositionState.animate(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(targetLatLng)
                        .zoom(if (is3DViewMode) 17.5f else 16f)
                        .tilt(if (is3DViewMode) 52f else 0f)
                        .bearing(if (is3DViewMode && userLocation != null) userLocation.bearing else 0f)
                        .build()
                ),
                durationMs = 400
            )
        }
    }

    // Has no key, so these settings are built once. Gestures stay enabled, because they are what
    // unlocks the camera.
    val uiSettings = remember {
        MapUiSettings(
            compassEnabled = false,
            zoomControlsEnabled = false,
            myLocationButtonEnabled = false,
            mapToolbarEnabled = false,
            scrollGesturesEnabled = true,
            zoomGesturesEnabled = true,
            rotationGesturesEnabled = true,
            tiltGesturesEnabled = true
        )
    }

    val mapStyleOptions = remember(styleUrl) {
        try {
            // styleUrl only chooses between two bundled JSON styles and is never loaded. For
            // example, a URL containing "dark" or "matter" gets the dark neon style, and any other
            // URL gets the light one.
            val isDark = styleUrl.contains("dark", ignoreCase = true) || styleUrl.contains("matter", ignoreCase = true) || styleUrl == SantiagoBounds.DARK_NEON_STYLE_URL
            val json = if (isDark) GoogleMapStyles.DARK_NEON_STYLE else GoogleMapStyles.MINIMAL_LIGHT_STYLE
            MapStyleOptions(json)
        } catch (e: Exception) {
            // A null style leaves the map on its default look.
            null
        }
    }

    // The platform location dot is off because the bus marker below draws the position and heading
    // itself.
    val properties = remember(mapStyleOptions) {
        MapProperties(
            isBuildingEnabled = false,
            isMyLocationEnabled = false,
            mapStyleOptions = mapStyleOptions
        )
    }

    // Drawing order follows zIndex: closures and route at 1, rejoin at 2, detour lines and most
    // stops at 3, the next stop at 4, the bus at 5, incidents and detour markers at 6, the turn
    // arrow at 7 and the street tag at 8.
    GoogleMap(
        modifier = modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        properties = properties,
        uiSettings = uiSettings,
        onMapLoaded = onMapReady
    ) {
        // Dibujar polilínea de la ruta RED activa
        if (selectedRoute != null && selectedRoute.pathPoints.isNotEmpty()) {
            // Keyed by the point list, so the conversion is skipped on recompositions where the
            // route is unchanged.
            val latLngs = remember(selectedRoute.pathPoints) {
                selectedRoute.pathPoints.map { LatLng(it.latitude, it.longitude) }
            }
            val polylineColor = remember(selectedRoute.colorHex) {
                try {
                    // parseColor throws on a malformed hex string, and in that case the route
                    // falls back to amber.
                    Color(android.graphics.Color.parseColor(selectedRoute.colorHex))
                } catch (e: Exception) {
                    Color(0xFFFFB300) // Amarillo RED
                }
            }

            Polyline(
                points = latLngs,
                color = polylineColor,
                width = 14f,
                geodesic = false,
                zIndex = 1f
            )
        }

        // Dibujar vector de reincorporación desde la posición actual hasta la ruta
        if (isOffRoute && userLocation != null && rejoinPoint != null) {
            // A straight two-point line from the bus to the rejoin point. It is shown only when
            // all three values are present.
            val rejoinLatLngs = remember(userLocation, rejoinPoint) {
                listOf(
                    LatLng(userLocation.latitude, userLocation.longitude),
                    LatLng(rejoinPoint.latitude, rejoinPoint.longitude)
                )
            }
            Polyline(
                points = rejoinLatLngs,
                color = Color(0xFFFF6D00),
                width = 12f,
                geodesic = false,
                zIndex = 2f
            )
        }

        // Dibujar desvíos oficiales por obras o cortes
        officialDetours.forEach { detour ->
            // 1. Dibujar el trazado alternativo oficial
            if (detour.detourPoints.isNotEmpty()) {
                // Unlike the route, these lists and colors are not remembered and are rebuilt on
                // every recomposition.
                val detourLatLngs = detour.detourPoints.map { LatLng(it.latitude, it.longitude) }
                val detourColor = try {
                    Color(android.graphics.Color.parseColor(detour.detourColorHex))
                } catch (e: Exception) {
                    Color(0xFFFFAB00)
                }

                Polyline(
                    points = detourLatLngs,
                    color = detourColor,
                    width = 16f,
                    geodesic = false,
                    zIndex = 3f
                )

                // Marcador del desvío oficial en su punto inicial
                val detourName = detour.title
                if (detourName.isNotBlank()) {
                    // The title marker sits on the first detour point and is skipped when the
                    // title is blank.
                    detourLatLngs.firstOrNull()?.let { startPt ->
                        val markerState = MarkerState(position = startPt)
                        Marker(
                            state = markerState,
                            title = detourName,
                            snippet = detour.description,
                            zIndex = 6f
                        )
                    }
                }
            }

            // 2. Rastro visual gris translúcido de los segmentos cerrados originales
            if (detour.closurePoints.isNotEmpty()) {
                // Drawn at zIndex 1, under the detour line at 3, so a closure that overlaps the
                // detour shows as a faint trace beneath it.
                val closureLatLngs = detour.closurePoints.map { LatLng(it.latitude, it.longitude) }
                Polyline(
                    points = closureLatLngs,
                    color = Color(0x99757575), // Gris con 60% de opacidad
                    width = 10f,
                    geodesic = false,
                    zIndex = 1f
                )
            }
        }

        // Dibujar el símbolo de giro en la intersección indicada por la navegación
        guidance?.let { instr ->
            val isTurning = instr.maneuverType == ManeuverType.TURN_RIGHT || 
                            instr.maneuverType == ManeuverType.TURN_LEFT || 
                            instr.maneuverType == ManeuverType.SLIGHT_RIGHT || 
                            instr.maneuverType == ManeuverType.SLIGHT_LEFT
            
            // Sólo si el giro está cerca (10-450 m) y tiene coordenadas válidas
            if (isTurning && instr.turnStreetName.isNotBlank() && instr.distanceToTurnMeters in 10..450 && instr.turnLatitude != 0.0 && instr.turnLongitude != 0.0) {
                // Only the four turn types draw anything. The distance bounds are inclusive, so 10
                // m and 450 m show and 9 m hides. A latitude or longitude of exactly 0.0 counts as
                // missing.
                val isRight = instr.maneuverType == ManeuverType.TURN_RIGHT || instr.maneuverType == ManeuverType.SLIGHT_RIGHT
                val turnPt = LatLng(instr.turnLatitude, instr.turnLongitude)
                
                // Generar el descriptor del icono de giro
                val arrowBitmap = remember(isRight) {
                    // Keyed only by direction, so the arrow bitmap is built at most once per side
                    // while this block stays composed.
                    MapIconFactory.getManeuverArrowBitmap(context, isRight)
                }
                val arrowDescriptor = remember(arrowBitmap) { safeCreateDescriptor(context, arrowBitmap) }
                
                // Etiqueta con el nombre de la calle
                val streetName = instr.turnStreetName
                val streetBitmap = remember(streetName) {
                    // A new tag bitmap is drawn only when the street name changes.
                    MapIconFactory.getStreetNameTagBitmap(context, streetName)
                }
                val streetDescriptor = remember(streetBitmap) { safeCreateDescriptor(context, streetBitmap) }
                
                // Marcador de flecha de giro
                Marker(
                    state = MarkerState(position = turnPt),
                    title = "Giro por $streetName",
                    icon = arrowDescriptor,
                    anchor = Offset(0.5f, 0.5f),
                    zIndex = 7f
                )
                
                // Marcador de etiqueta flotante
                Marker(
                    state = MarkerState(position = turnPt),
                    title = streetName,
                    icon = streetDescriptor,
                    anchor = Offset(0.5f, 1.4f), // Etiqueta por encima de la flecha
                    zIndex = 8f
                )
            }
        }

        // Dibujar símbolos de Alertas Activas en Tiempo Real (GPS Comunitario)
        activeIncidents.forEach { inc ->
            val hazardState = MarkerState(position = LatLng(inc.latitude, inc.longitude))
            // No icon is passed, so incidents use the default marker.
            Marker(
                state = hazardState,
                title = "${inc.incidentType.iconEmoji} ${inc.incidentType.displayName}",
                snippet = "Reportado por ${inc.userName}",
                anchor = Offset(0.5f, 0.5f),
                zIndex = 6f
            )
        }

        // Pre-calcular el índice del próximo paradero activo
        val activeStopIndex = remember(routeStops, nextStop) {
            // This is -1 when there is no next stop or its id is not in the list. In that case
            // every stop is drawn as pending. For example, with stops A, B, C and next stop B, the
            // index is 1: A is passed, B is next and C is pending.
            nextStop?.let { n -> routeStops.indexOfFirst { it.id == n.id } } ?: -1
        }

        // Dibujar paraderos con icono y título según su estado
        routeStops.forEachIndexed { index, stop ->
            val isPassed = activeStopIndex != -1 && index < activeStopIndex
            val isNext = activeStopIndex != -1 && index == activeStopIndex
            
            val stopState = MarkerState(position = LatLng(stop.latitude, stop.longitude))
            
            val markerTitle = when {
                isNext -> "PRÓXIMO PARADERO [${stop.stopCode}]"
                isPassed -> "PARADERO PASADO [${stop.stopCode}]"
                else -> "Paradero RED [${stop.stopCode}]"
            }
            val markerSnippet = stop.stopName
            
            val iconDescriptor = when {
                // Alternates between the two prebuilt icons on each 500 ms tick of the blink
                // effect.
                isNext -> if (isBlinkGlow) paraderoProximoGlowDescriptor else paraderoProximoDescriptor
                isPassed -> paraderoPasadoDescriptor
                else -> paraderoPendienteDescriptor
            }
            
            Marker(
                state = stopState,
                title = markerTitle,
                snippet = markerSnippet,
                icon = iconDescriptor,
                anchor = Offset(0.5f, 0.5f),
                zIndex = if (isNext) 4f else 3f
            )
        }

        // Dibujar Marcador de la Posición GPS Actual del Bus en Vivo con rotación en el mapa
        userLocation?.let { uLoc ->
            val busState = MarkerState(position = LatLng(uLoc.latitude, uLoc.longitude))
            // flat plus rotation turns the icon with the map to match the heading. The snippet
            // drops the fraction, so 42.9 km/h reads as 42 km/h.
            Marker(
                state = busState,
                title = "Bus RED en Vivo",
                snippet = "${uLoc.speedKmh.toInt()} km/h",
                icon = busIconDescriptor,
                anchor = Offset(0.5f, 0.5f),
                flat = true,
                rotation = uLoc.bearing,
                zIndex = 5f
            )
        }
    }
}

/**
 * The SDK is initialized before fromBitmap, which needs it. On any exception the default marker is
 * returned, so callers always get a usable descriptor.
 */
private fun safeCreateDescriptor(context: Context, bitmap: Bitmap): BitmapDescriptor {
    return try {
        MapsInitializer.initialize(context)
        BitmapDescriptorFactory.fromBitmap(bitmap)
    } catch (e: Exception) {
        BitmapDescriptorFactory.defaultMarker()
    }
}
