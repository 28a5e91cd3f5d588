/*
 * Keeps the state of a bus-route navigation map screen in one MainUiState held in a StateFlow.
 * Collectors, a polling loop, user actions and a demo simulation each replace that state through
 * copy(). Each position update, real or simulated, goes to updateGuidance. That method asks
 * RedBusRepository for guidance, stores it and picks a voice clip, and then
 * resolveStreetNameFromRoute geocodes the snapped position. An 8-second loop rechecks connectivity
 * and remote config and refreshes the profile and nearby incidents. Announcement memory, geocoding
 * memory and job handles live in plain fields that these coroutines share, all launched in
 * viewModelScope.
 */
package cl.belmevio.app.ui.main

import android.content.Context
import android.location.Geocoder
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cl.belmevio.app.audio.VoicePlayer
import cl.belmevio.app.data.repository.RemoteConfigRepository
import cl.belmevio.app.util.NetworkConnectivityMonitor
import cl.belmevio.authentication.domain.model.AuthResult
import cl.belmevio.authentication.domain.model.UserProfile
import cl.belmevio.authentication.domain.repository.AuthRepository
import cl.belmevio.core.domain.model.LocationPoint
import cl.belmevio.incidents.domain.model.IncidentType
import cl.belmevio.incidents.domain.model.RoadIncident
import cl.belmevio.incidents.domain.repository.IncidentRepository
import cl.belmevio.location.domain.LocationTracker
import cl.belmevio.map.domain.SantiagoBounds
import cl.belmevio.routing.domain.model.ManeuverType
import cl.belmevio.routing.domain.model.NavigationGuidance
import cl.belmevio.routing.domain.repository.RedBusRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.Locale
import javax.inject.Inject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hilt builds this ViewModel with the application Context, so geocoding and package lookups do not
 * hold an Activity.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val locationTracker: LocationTracker,
    private val redBusRepository: RedBusRepository,
    private val voicePlayer: VoicePlayer,
    private val remoteConfigRepository: RemoteConfigRepository,
    private val networkMonitor: NetworkConnectivityMonitor,
    private val authRepository: AuthRepository,
    private val incidentRepository: IncidentRepository
) : ViewModel() {

    /**
     * Every write reads the current value and stores a copy, so fields not named in a copy keep
     * their previous value.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    /**
     * Read-only view exposed to the UI; only this class writes through _uiState.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Handle of the running demo loop; stopDemoSimulation cancels it before a new loop starts or a
     * route is selected.
     */
    private var demoJob: Job? = null
    /**
     * Kept so a new selectRoute cancels a slower earlier lookup before it can overwrite the newer
     * route.
     */
    private var selectRouteJob: Job? = null
    /**
     * Only one stop-list collection runs at a time; switching routes cancels the collector of the
     * previous route.
     */
    private var routeStopsJob: Job? = null

    /**
     * Null when the device has no geocoder backend; lookups then yield null and no street name is
     * ever published.
     */
    private val geocoder: Geocoder? = if (Geocoder.isPresent()) Geocoder(appContext, Locale("es", "CL")) else null

    /**
     * Only the latest reverse-geocode lookup is kept; starting a new one cancels the previous one.
     */
    private var geocodeJob: Job? = null

    // Estabilizador de resolución de calles para evitar parpadeos nominales
    private var lastGeocodedLat = 0.0
    /**
     * When both coordinates are 0.0, no lookup has happened yet, which makes the next distance
     * check return 999 m.
     */
    private var lastGeocodedLon = 0.0
    /**
     * Name currently published in guidance. pendingStreetName holds a candidate seen only once,
     * which needs a second matching lookup to be confirmed.
     */
    private var confirmedStreetName: String? = null
    private var pendingStreetName: String? = null

    // Rastreador de paraderos y giros anunciados por voz
    private var lastAnnouncedStopCode: String? = null
    /**
     * Keys of the form "<stopIndex>_300m_<MANEUVER>"; the same key is never announced twice in a
     * row, and selectRoute clears them.
     */
    private var lastAnnounced300mKey: String? = null
    private var lastAnnounced50mKey: String? = null
    /**
     * Time of the last off-route clip in epoch milliseconds; 0 means the next off-route guidance
     * announces at once.
     */
    private var lastOffRouteVoiceTimeMs = 0L

    /**
     * Each observe, load and poll call only launches a coroutine in viewModelScope, while
     * checkPermissionsAndStart does its work directly during construction.
     */
    init {
        observeAuthState()
        observeActiveIncidents()
        checkPermissionsAndStart()
        loadAvailableRedRoutes()
        observeLocationUpdates()
        observeGpsStatus()
        startRemoteConfigLivePolling()
    }

    // Suscribirse al estado de autenticación del repositorio
    private fun observeAuthState() {
        // Runs for the ViewModel's lifetime and copies every emitted profile, including null, into
        // state.
        viewModelScope.launch {
            authRepository.currentUserProfile.collect { profile ->
                _uiState.value = _uiState.value.copy(currentUserProfile = profile)
            }
        }
    }

    // Suscribirse a los incidentes viales activos del repositorio
    private fun observeActiveIncidents() {
        viewModelScope.launch {
            // activeIncidents is written only here. The polling loop and reportIncident call
            // fetchActiveIncidentsNear but never set the list themselves.
            incidentRepository.getActiveIncidents().collect { incidents ->
                _uiState.value = _uiState.value.copy(activeIncidents = incidents)
            }
        }
    }

    /**
     * Sondea la configuración remota cada 8 segundos mientras el ViewModel esté activo
     * para detectar mantenciones planificadas o actualizaciones obligatorias, y además
     * recarga el perfil remoto del usuario si hay sesión activa y los incidentes viales cercanos.
     */
    private fun startRemoteConfigLivePolling() {
        // The delay starts after the three calls return, so one cycle lasts 8 s plus the time
        // those calls take; cancelling the scope also ends the delay.
        viewModelScope.launch {
            // El ciclo finaliza de forma segura cuando el viewModelScope se cancela
            while (isActive) {
                // 1. Cargar configuración remota obligatoria
                checkRemoteConfigVersionSync()

                // 2. Refrescar el perfil de usuario si hay sesión activa
                if (_uiState.value.currentUserProfile != null) {
                    // The return value is not used here; profile state changes only through the
                    // currentUserProfile collector.
                    authRepository.fetchProfile()
                }

                // 3. Refrescar los incidentes viales cercanos a la posición actual
                _uiState.value.userLocation?.let { loc ->
                    incidentRepository.fetchActiveIncidentsNear(loc.latitude, loc.longitude)
                }

                // Esperar 8 segundos antes del siguiente chequeo activo
                delay(8000)
            }
        }
    }

    /**
     * Consulta la configuración remota para determinar si hay modo mantenimiento activo,
     * bloqueo de versión obligatoria o caída de conectividad.
     */
    fun checkRemoteConfigVersion() {
        // Runs the same check as the polling loop in its own coroutine, so it can overlap with a
        // polling cycle.
        viewModelScope.launch {
            checkRemoteConfigVersionSync()
        }
    }

    /**
     * Shared by the polling loop and the public entry points; it suspends on the connectivity
     * check and the config fetch.
     */
    private suspend fun checkRemoteConfigVersionSync() {
        // 0. Verificar conectividad a Internet
        val isAvailable = networkMonitor.isInternetAvailable()
        // When offline, the method returns before fetching config, so the force-update and
        // maintenance flags keep the values from the last successful check.
        if (!isAvailable) {
            _uiState.value = _uiState.value.copy(isNoInternetLockActive = true)
            return
        }

        // Called only after connectivity succeeded; this is the only path that clears
        // isNoInternetLockActive.
        val config = remoteConfigRepository.fetchRemoteConfig()
        // The long version code of the installed package, read through PackageInfoCompat.
        val currentVersion = PackageInfoCompat.getLongVersionCode(appContext.packageManager.getPackageInfo(appContext.packageName, 0))

        // Example: installed 41 with minRequiredVersionCode 42 gives true; 42 with 42 gives false.
        val forceUpdateNeeded = currentVersion < config.minRequiredVersionCode
        val maintenanceMode = config.forceUpdateEnabled

        // Both messages come from the same updateMessage and fall back to separate built-in texts
        // only when it is blank.
        _uiState.value = _uiState.value.copy(
            isForceUpdateRequired = forceUpdateNeeded,
            forceUpdateMessage = config.updateMessage.ifBlank {
                "Existe una nueva versión oficial de BelmeVio. Por favor descarga e instala la actualización para continuar navegando."
            },
            forceUpdateDownloadUrl = config.downloadUrl,
            isMaintenanceModeActive = maintenanceMode,
            maintenanceMessage = config.updateMessage.ifBlank {
                "El sistema BelmeVio se encuentra actualmente en mantenimiento programado para aplicar mejoras de seguridad y servidores."
            },
            isNoInternetLockActive = false
        )
    }

    /**
     * Función invocada por el botón de reintentar en la pantalla de error sin internet.
     */
    fun retryConnection() {
        // Reruns the full check; the no-internet lock lifts only if the connectivity check now
        // succeeds.
        checkRemoteConfigVersion()
    }

    /**
     * Verificar permisos de ubicación e iniciar el rastreador si ya están aprobados.
     */
    fun checkPermissionsAndStart() {
        // Both values are stored even when false, so the UI can show which requirement is missing.
        val hasPermission = locationTracker.hasLocationPermission()
        val gpsOn = locationTracker.checkGpsHardwareStatus()

        _uiState.value = _uiState.value.copy(
            hasLocationPermission = hasPermission,
            isGpsHardwareEnabled = gpsOn
        )

        // Tracking starts only when permission and GPS hardware are both on; otherwise
        // observeGpsStatus or onRecenterClicked may start it later.
        if (hasPermission && gpsOn) {
            locationTracker.startTracking()
        }
    }

    private fun observeGpsStatus() {
        viewModelScope.launch {
            // Re-enabling GPS restarts tracking, but only if hasLocationPermission was already
            // true in state from an earlier checkPermissionsAndStart.
            locationTracker.isGpsEnabled.collect { enabled ->
                _uiState.value = _uiState.value.copy(isGpsHardwareEnabled = enabled)
                if (enabled && _uiState.value.hasLocationPermission) {
                    locationTracker.startTracking()
                }
            }
        }
    }

    private fun loadAvailableRedRoutes() {
        viewModelScope.launch {
            // filteredRoutes is capped at the first 50 services, and any selection, stops and
            // guidance are cleared.
            val services = redBusRepository.getAvailableServices()
            _uiState.value = _uiState.value.copy(
                availableRoutes = services,
                filteredRoutes = services.take(50),
                selectedRoute = null, // Sin ruta seleccionada inicialmente
                routeStops = emptyList(),
                guidance = null
            )
        }
    }

    /**
     * Matching uses the trimmed text, but the raw query is stored so the search field keeps what
     * was typed.
     */
    fun onSearchQueryChanged(query: String) {
        val trimmedQuery = query.trim()
        val allRoutes = _uiState.value.availableRoutes

        // Example: "  506 " matches any route whose service code, destination or direction
        // contains "506", ignoring case. Filtering runs before take(50), so the first 50 matches
        // in availableRoutes order are kept.
        val filtered = if (trimmedQuery.isEmpty()) {
            allRoutes.take(50)
        } else {
            allRoutes.filter { route ->
                route.serviceCode.contains(trimmedQuery, ignoreCase = true) ||
                route.destinationName.contains(trimmedQuery, ignoreCase = true) ||
                route.direction.contains(trimmedQuery, ignoreCase = true)
            }.take(50)
        }

        _uiState.value = _uiState.value.copy(
            filteredRoutes = filtered,
            searchQuery = query
        )
    }

    /**
     * The demo stops and the voice memory resets, so turn, stop and off-route clips can play again
     * on the new route.
     */
    fun selectRoute(routeId: String) {
        stopDemoSimulation()
        lastAnnouncedStopCode = null
        lastAnnounced300mKey = null
        lastAnnounced50mKey = null
        lastOffRouteVoiceTimeMs = 0L
        
        selectRouteJob?.cancel()
        selectRouteJob = viewModelScope.launch {
            val route = redBusRepository.getRouteDetails(routeId)
            // Detours are looked up by serviceCode only when route details were found; otherwise
            // the list is empty.
            val detours = route?.let { redBusRepository.getOfficialDetoursForRoute(it.serviceCode) } ?: emptyList()
            _uiState.value = _uiState.value.copy(
                selectedRoute = route,
                officialDetours = detours
            )
            // Called even when the route lookup returned null, with the same routeId.
            loadStopsForRoute(routeId)

            // Anunciar inicio de recorrido seleccionado por voz si el parlante está activo
            if (_uiState.value.isAudioAlertsEnabled) {
                // The audio flag is read after the state update, so toggling it during the lookup
                // changes whether the clip plays.
                voicePlayer.playSound(cl.belmevio.app.R.raw.empecemosrecorrido)
            }
        }
    }

    private fun loadStopsForRoute(routeId: String) {
        routeStopsJob?.cancel()
        routeStopsJob = viewModelScope.launch {
            // Each emitted stop list replaces routeStops and recomputes guidance at once.
            redBusRepository.getStopsForRoute(routeId).collect { stops ->
                _uiState.value = _uiState.value.copy(routeStops = stops)
                updateGuidance()
            }
        }
    }

    private fun observeLocationUpdates() {
        viewModelScope.launch {
            // Order matters: guidance is recomputed first because the street lookup reads the
            // snapped coordinates from the new guidance.
            locationTracker.currentLocation.collect { location ->
                _uiState.value = _uiState.value.copy(userLocation = location)
                updateGuidance()

                // Resolver nombre de calle si hubo desplazamiento
                resolveStreetNameFromRoute()
            }
        }
    }

    fun toggleDemoMode() {
        if (_uiState.value.isDemoRunning) {
            stopDemoSimulation()
        } else {
            startDemoSimulation()
        }
    }

    /**
     * Simulates driving along the selected route's path by writing userLocation directly, without
     * the location tracker.
     */
    private fun startDemoSimulation() {
        val currentRoute = _uiState.value.selectedRoute ?: return
        val geometry = currentRoute.pathPoints
        // Does nothing without a selected route or with an empty path.
        if (geometry.isEmpty()) return

        stopDemoSimulation()
        _uiState.value = _uiState.value.copy(isDemoRunning = true)

        demoJob = viewModelScope.launch {
            var index = 0
            
            // Each path point takes four sub-steps of 250 ms, about 1 s per point, until
            // stopDemoSimulation clears the flag.
            while (_uiState.value.isDemoRunning && index < geometry.size) {
                val pt = geometry[index]
                
                // On the last point the next point is the same point; the bearing is then atan2(0,
                // 0), which gives 0°.
                val nextPt = if (index + 1 < geometry.size) geometry[index + 1] else pt

                val bearing = calculateBearing(
                    pt.latitude, pt.longitude,
                    nextPt.latitude, nextPt.longitude
                )

                val steps = 4
                for (step in 0 until steps) {
                    if (!_uiState.value.isDemoRunning) break
                    // The fractions are 0, 0.25, 0.5 and 0.75 and never reach 1, because the next
                    // point's own iteration starts at fraction 0.
                    val fraction = step.toFloat() / steps

                    // Example: from latitude 10.00 toward 10.04 the sub-steps give 10.00, 10.01,
                    // 10.02 and 10.03.
                    val interpLat = pt.latitude + (nextPt.latitude - pt.latitude) * fraction
                    val interpLon = pt.longitude + (nextPt.longitude - pt.longitude) * fraction

                    // Speed and accuracy are fixed at 42 km/h and 5 m; the timestamp is the
                    // wall-clock time of each sub-step.
                    val locationPoint = LocationPoint(
                        latitude = interpLat,
                        longitude = interpLon,
                        bearing = bearing,
                        speedKmh = 42.0f,
                        accuracy = 5.0f,
                        timestamp = System.currentTimeMillis()
                    )

                    _uiState.value = _uiState.value.copy(userLocation = locationPoint)
                    updateGuidance()
                    resolveStreetNameFromRoute()

                    // 4 pasos * 250ms = 1 seg por punto de la ruta
                    delay(250)
                }
                
                // After the last point the index wraps to 0, so the demo loops over the path until
                // it is stopped.
                index++
                if (index >= geometry.size) {
                    // Reiniciar el recorrido desde el primer punto
                    index = 0
                }
            }
        }
    }

    /**
     * Clearing the flag also ends the loop at its next check, even if cancellation has not yet
     * reached it.
     */
    private fun stopDemoSimulation() {
        demoJob?.cancel()
        demoJob = null
        _uiState.value = _uiState.value.copy(isDemoRunning = false)
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, normalized to [0, 360). Example: due
     * east along the equator gives x = 0 and y > 0, so 90°; due south gives x < 0 and y = 0, so
     * 180°.
     */
    private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val startLat = Math.toRadians(lat1)
        val endLat = Math.toRadians(lat2)

        val dLng = Math.toRadians(lon2 - lon1)
        val y = sin(dLng) * cos(endLat)
        val x = cos(startLat) * sin(endLat) - sin(startLat) * cos(endLat) * cos(dLng)

        val bearing = (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
        return bearing.toFloat()
    }

    private fun updateGuidance() {
        val loc = _uiState.value.userLocation
        val stops = _uiState.value.routeStops
        // Without a selected route no guidance is computed and the previous guidance stays in
        // state.
        val pathPoints = _uiState.value.selectedRoute?.pathPoints ?: return

        // Uses the position from the last location update, then the first stop, and finally a
        // fixed coordinate.
        val currentLat = loc?.latitude ?: stops.firstOrNull()?.latitude ?: -33.458
        val currentLng = loc?.longitude ?: stops.firstOrNull()?.longitude ?: -70.605

        // A plain call on the caller's thread, not a suspend call.
        val guidance = redBusRepository.calculateGuidance(
            currentLat = currentLat,
            currentLon = currentLng,
            routeStops = stops,
            pathPoints = pathPoints
        )

        // Guidance is stored before the voice check and before the street lookup, because
        // resolveStreetNameFromRoute reads it from state.
        _uiState.value = _uiState.value.copy(guidance = guidance)

        // Evaluar y emitir alertas de voz interactivas
        evaluateVoiceAlerts(guidance)
    }

    /**
     * Plays at most one clip per call, in priority order: off-route, 50 m turn, 300 m turn, then
     * stop pre-announcement.
     */
    private fun evaluateVoiceAlerts(guidance: NavigationGuidance) {
        if (!_uiState.value.isAudioAlertsEnabled) return

        // 1. Auditoría de Desvío Fuera de Ruta
        if (guidance.isOffRoute) {
            val now = System.currentTimeMillis()
            // Example: a clip at t = 0 blocks further off-route clips until more than 15,000 ms
            // have passed. Returning to the route resets the timer, so a new departure is
            // announced at once.
            if (now - lastOffRouteVoiceTimeMs > 15_000) { // Avisar cada 15 segundos como máximo mientras persista el desvío
                lastOffRouteVoiceTimeMs = now
                voicePlayer.playSound(cl.belmevio.app.R.raw.desvio)
            }
            return // Priorizar el aviso de desvío sobre anuncios de paraderos o pre-giros
        } else {
            lastOffRouteVoiceTimeMs = 0L // Hemos vuelto a la ruta, reiniciar contador anti-spam
        }

        // 2. Auditoría de Giros Graduados (50m y 300m con memoria de paradero activo)
        val maneuver = guidance.maneuverType
        val distToTurn = guidance.distanceToTurnMeters
        
        // Only these four maneuvers take part in turn announcements; any other type goes straight
        // to the stop check.
        val isTurnManeuver = maneuver == ManeuverType.TURN_RIGHT || maneuver == ManeuverType.SLIGHT_RIGHT ||
                             maneuver == ManeuverType.TURN_LEFT  || maneuver == ManeuverType.SLIGHT_LEFT
        
        if (isTurnManeuver) {
            // A 50 metros del giro (desviación tolerada entre 25 y 75 metros)
            if (distToTurn in 25..75) {
                // The key joins the current stop index and the maneuver name. The same turn is
                // announced once per stop index, and a new index announces it again.
                val key50m = "${guidance.currentStopIndex}_50m_${maneuver.name}"
                if (key50m != lastAnnounced50mKey) {
                    lastAnnounced50mKey = key50m
                    if (maneuver == ManeuverType.TURN_RIGHT || maneuver == ManeuverType.SLIGHT_RIGHT) {
                        voicePlayer.playSound(cl.belmevio.app.R.raw.virarderecha)
                    } else {
                        voicePlayer.playSound(cl.belmevio.app.R.raw.virarizquierda)
                    }
                    // Returning here keeps a stop pre-announcement from playing over the turn clip
                    // in the same evaluation.
                    return
                }
            }

            // A 300 metros del giro (desviación tolerada entre 240 y 360 metros, con memoria de paradero)
            if (distToTurn in 240..360) {
                val key300m = "${guidance.currentStopIndex}_300m_${maneuver.name}"
                if (key300m != lastAnnounced300mKey) {
                    lastAnnounced300mKey = key300m
                    if (maneuver == ManeuverType.TURN_RIGHT || maneuver == ManeuverType.SLIGHT_RIGHT) {
                        voicePlayer.playSound(cl.belmevio.app.R.raw.v300metrosaladerecha)
                    } else {
                        voicePlayer.playSound(cl.belmevio.app.R.raw.v300metrosalaizquierda)
                    }
                    return
                }
            }
        }

        // 3. Auditoría de Pre-aviso de paradero de bus
        val nextStop = guidance.nextStop
        if (nextStop != null) {
            // Only the window from 120 to 180 m triggers the clip, keyed by stopCode.
            val distToNextStop = guidance.distanceToNextStopMeters
            // Entre 120 y 180 metros del paradero
            if (distToNextStop in 120..180) {
                val stopCode = nextStop.stopCode
                // Each stop code is announced once until a different stop is announced or
                // selectRoute clears the memory.
                if (stopCode != lastAnnouncedStopCode) {
                    lastAnnouncedStopCode = stopCode
                    voicePlayer.playSound(cl.belmevio.app.R.raw.seaproximaparadero)
                }
            }
        }
    }

    /**
     * Resuelve el nombre real de la calle o avenida más cercana a las coordenadas ajustadas a la ruta (Snap-to-Road).
     * Está optimizado con un estabilizador que rechaza cambios rápidos de avenidas (debouncing)
     * para evitar parpadeos en el nombre mostrado.
     */
    private fun resolveStreetNameFromRoute() {
        // Reads the snapped coordinates from the guidance that updateGuidance just stored; no
        // guidance means no lookup.
        val guidance = _uiState.value.guidance ?: return
        val lat = guidance.snappedLatitude
        val lng = guidance.snappedLongitude

        // The point (0, 0) is treated as having no snapped position.
        if (lat == 0.0 && lng == 0.0) return

        // Calcular distancia desde el último punto geocodificado
        val distMeters = if (lastGeocodedLat == 0.0 && lastGeocodedLon == 0.0) {
            999.0
        } else {
            val earthRadius = 6371000.0 // metros
            val latRad = Math.toRadians(lat - lastGeocodedLat)
            val lngRad = Math.toRadians(lng - lastGeocodedLon)
            val a = sin(latRad / 2.0) * sin(latRad / 2.0) +
                    cos(Math.toRadians(lastGeocodedLat)) * cos(Math.toRadians(lat)) *
                    sin(lngRad / 2.0) * sin(lngRad / 2.0)
            val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
            earthRadius * c
        }

        // Solo geocodificar si nos hemos desplazado más de 40 metros
        if (distMeters < 40.0) {
            return
        }

        // The position is recorded before the lookup, so a failed or blank lookup still requires
        // another 40 m before the next try.
        lastGeocodedLat = lat
        lastGeocodedLon = lng

        // A cancelled lookup's result is not used; only the latest position can update the name.
        geocodeJob?.cancel()
        geocodeJob = viewModelScope.launch {
            // Ejecuta el geocoder en Dispatchers.IO para que no bloquee el Main Thread de la UI.
            val rawStreetName = withContext(Dispatchers.IO) {
                try {
                    // Uses the synchronous overload and keeps only the thoroughfare of the first
                    // result; an IOException counts as no name.
                    @Suppress("DEPRECATION")
                    geocoder?.getFromLocation(lat, lng, 1)?.firstOrNull()?.thoroughfare
                } catch (e: IOException) {
                    null
                }
            }

            // A null or blank name leaves both the confirmed and the pending name untouched.
            if (rawStreetName.isNullOrBlank()) return@launch

            // Estabilizador de Rutas (Debouncing):
            // 1. Si el nombre resuelto es igual al confirmado, no hacer nada.
            if (rawStreetName == confirmedStreetName) {
                pendingStreetName = null
                return@launch
            }

            // 2. Si el nombre resuelto coincide con el pendiente, confirmarlo en el State
            if (rawStreetName == pendingStreetName) {
                confirmedStreetName = rawStreetName
                pendingStreetName = null

                // Actualizar la guía actual en la UI State apoyándonos en el guidance vigente
                val currentGuidance = _uiState.value.guidance ?: return@launch
                _uiState.value = _uiState.value.copy(
                    guidance = currentGuidance.copy(currentStreetName = rawStreetName)
                )
            } else {
                // 3. Es la primera vez que vemos este nombre, lo marcamos como pendiente
                pendingStreetName = rawStreetName
            }
        }
    }

    fun toggleAudioAlerts() {
        // Turning alerts off stops any clip that is playing; turning them on plays nothing until
        // the next trigger.
        val audioEnabled = !_uiState.value.isAudioAlertsEnabled
        if (!audioEnabled) {
            voicePlayer.stop()
        }
        _uiState.value = _uiState.value.copy(isAudioAlertsEnabled = audioEnabled)
    }

    fun toggle3DViewMode() {
        _uiState.value = _uiState.value.copy(is3DViewMode = !_uiState.value.is3DViewMode)
    }

    fun toggleMapStyle() {
        val currentStyle = _uiState.value.mapStyleUrl
        // Any style other than WHITE_HD_STYLE_URL, including the initial one, switches to
        // WHITE_HD_STYLE_URL.
        val nextStyle = if (currentStyle == SantiagoBounds.WHITE_HD_STYLE_URL) {
            SantiagoBounds.DARK_NEON_STYLE_URL
        } else {
            SantiagoBounds.WHITE_HD_STYLE_URL
        }
        _uiState.value = _uiState.value.copy(mapStyleUrl = nextStyle)
    }

    /**
     * Unlike checkPermissionsAndStart alone, this calls startTracking unconditionally. The counter
     * changes on every click, so the StateFlow emits even when nothing else changed.
     */
    fun onRecenterClicked() {
        checkPermissionsAndStart() // Refrescar GPS y permisos al instante
        locationTracker.startTracking()
        _uiState.value = _uiState.value.copy(recenterCounter = _uiState.value.recenterCounter + 1)
    }

    // --- Lógica de Autenticación y Control de Administrador ---

    fun openAuthDialog() {
        // Opening and closing the dialog both clear any earlier error message.
        _uiState.value = _uiState.value.copy(isAuthDialogOpen = true, authErrorMessage = null)
    }

    fun closeAuthDialog() {
        _uiState.value = _uiState.value.copy(isAuthDialogOpen = false, authErrorMessage = null)
    }

    /**
     * Inicia sesión con correo y contraseña.
     */
    fun signIn(email: String, pass: String) {
        // On success the profile is set directly and the dialog closes, without waiting for the
        // currentUserProfile flow. On error the dialog stays open and shows the message.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isAuthLoading = true, authErrorMessage = null)
            val result = authRepository.signIn(email, pass)
            if (result is AuthResult.Success) {
                _uiState.value = _uiState.value.copy(
                    currentUserProfile = result.data,
                    isAuthLoading = false,
                    isAuthDialogOpen = false
                )
            } else if (result is AuthResult.Error) {
                _uiState.value = _uiState.value.copy(
                    isAuthLoading = false,
                    authErrorMessage = result.message
                )
            }
        }
    }

    /**
     * Registra una cuenta nueva.
     */
    fun signUp(email: String, pass: String, fullName: String) {
        // Same state flow as signIn, with the full name passed on to registration.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isAuthLoading = true, authErrorMessage = null)
            val result = authRepository.signUp(email, pass, fullName)
            if (result is AuthResult.Success) {
                _uiState.value = _uiState.value.copy(
                    currentUserProfile = result.data,
                    isAuthLoading = false,
                    isAuthDialogOpen = false
                )
            } else if (result is AuthResult.Error) {
                _uiState.value = _uiState.value.copy(
                    isAuthLoading = false,
                    authErrorMessage = result.message
                )
            }
        }
    }

    /**
     * Guarda el perfil actualizado y lo refleja en el estado de la UI.
     */
    fun updateProfile(updatedProfile: UserProfile) {
        // Whatever the repository returns, the state takes updatedProfile once the call returns.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isAuthLoading = true)
            authRepository.updateProfile(updatedProfile)
            _uiState.value = _uiState.value.copy(
                currentUserProfile = updatedProfile,
                isAuthLoading = false
            )
        }
    }

    /**
     * Asigna membresía y rol al perfil registrado con el correo indicado.
     */
    fun updateUserMembership(targetEmail: String, newMembership: String, newRole: String) {
        // Returns early when no profile is loaded; the outcome of the call does not change
        // uiState.
        if (_uiState.value.currentUserProfile == null) return
        viewModelScope.launch {
            authRepository.updateUserMembership(targetEmail, newMembership, newRole)
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // The profile is cleared and the dialog closed only after the repository call returns.
            authRepository.signOut()
            _uiState.value = _uiState.value.copy(currentUserProfile = null, isAuthDialogOpen = false)
        }
    }

    // --- Lógica de Reporte de Incidentes Viales ---

    fun openIncidentReportDialog() {
        _uiState.value = _uiState.value.copy(isIncidentReportDialogOpen = true)
    }

    fun closeIncidentReportDialog() {
        _uiState.value = _uiState.value.copy(isIncidentReportDialogOpen = false)
    }

    fun reportIncident(incidentType: IncidentType) {
        // Needs a known position; the location is captured at tap time, so later movement does not
        // change the report.
        val loc = _uiState.value.userLocation ?: return
        val user = _uiState.value.currentUserProfile
        // Without a signed-in profile, the report carries the name "Anónimo" and an empty userId.
        val nickname = user?.fullName ?: "Anónimo"

        viewModelScope.launch {
            val reported = incidentRepository.reportIncident(
                RoadIncident(
                    userId = user?.id ?: "",
                    userName = nickname,
                    incidentType = incidentType,
                    title = incidentType.displayName,
                    latitude = loc.latitude,
                    longitude = loc.longitude
                )
            )
            // Refrescar al instante para que el nuevo incidente aparezca en el mapa
            if (reported) {
                // Refreshes only when the repository reports success, around the reported
                // position.
                incidentRepository.fetchActiveIncidentsNear(loc.latitude, loc.longitude)
            }
        }
    }
    
    // --- Lógica Comercial / Membership BelmeVio Free ---

    fun openFreeMembershipDialog() {
        // Dialog flags are plain booleans that the UI reads to show or hide each dialog.
        _uiState.value = _uiState.value.copy(isFreeMembershipDialogOpen = true)
    }

    fun closeFreeMembershipDialog() {
        _uiState.value = _uiState.value.copy(isFreeMembershipDialogOpen = false)
    }

    fun openAdminControlDialog() {
        _uiState.value = _uiState.value.copy(isAdminControlDialogOpen = true)
    }

    fun closeAdminControlDialog() {
        _uiState.value = _uiState.value.copy(isAdminControlDialogOpen = false)
    }

    /**
     * Stops audio, the demo and location tracking; the collectors and the polling loop live in
     * viewModelScope, which the framework cancels when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        voicePlayer.stop()
        stopDemoSimulation()
        locationTracker.stopTracking()
    }
}
