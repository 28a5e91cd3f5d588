/*
 * Holds, as one immutable value, everything the main screen shows: the user's position and
 * permissions, the route list with search text, the chosen route with its stops and detours,
 * navigation guidance, map display choices, remote lock flags, and sign-in and dialog state. Every
 * property has a default, so MainUiState() is a valid starting state with no route, no location,
 * no lock active and all four dialogs closed.
 */
package cl.belmevio.app.ui.main

import cl.belmevio.authentication.domain.model.UserProfile
import cl.belmevio.core.domain.model.LocationPoint
import cl.belmevio.incidents.domain.model.RoadIncident
import cl.belmevio.map.domain.SantiagoBounds
import cl.belmevio.routing.domain.model.NavigationGuidance
import cl.belmevio.routing.domain.model.OfficialDetour
import cl.belmevio.routing.domain.model.RedRoute
import cl.belmevio.routing.domain.model.RedStop

/**
 * As a data class, a change is made with copy(name = value), which keeps every other field.
 * Equality compares all fields, so two states with the same values, including the same
 * recenterCounter, are equal.
 */
data class MainUiState(
    // Estado de ubicación del usuario
    val userLocation: LocationPoint? = null,
    val isTrackingActive: Boolean = false,
    val hasLocationPermission: Boolean = false,
    val isGpsHardwareEnabled: Boolean = true,

    // Listado de rutas
    val availableRoutes: List<RedRoute> = emptyList(),
    val filteredRoutes: List<RedRoute> = emptyList(),
    val selectedRoute: RedRoute? = null,
    val routeStops: List<RedStop> = emptyList(),
    val officialDetours: List<OfficialDetour> = emptyList(),
    val searchQuery: String = "",

    // Estado de Navegación
    val guidance: NavigationGuidance? = null,
    val isAudioAlertsEnabled: Boolean = true,

    // Preferencias Visuales de Mapa
    val is3DViewMode: Boolean = true, // Por defecto empezamos en 3D
    val isDemoRunning: Boolean = false, // Demo simulation running
    val mapStyleUrl: String = SantiagoBounds.WHITE_HD_STYLE_URL,
    val recenterCounter: Int = 0,

    // Configuración Remota
    val isForceUpdateRequired: Boolean = false,
    val forceUpdateMessage: String = "",
    val forceUpdateDownloadUrl: String = "https://app-downloads.example/descargar",
    val isMaintenanceModeActive: Boolean = false,
    val maintenanceMessage: String = "",
    val isNoInternetLockActive: Boolean = false,

    // Estado de Autenticación
    val currentUserProfile: UserProfile? = null,
    val isAuthLoading: Boolean = false,
    val authErrorMessage: String? = null,
    val isAuthDialogOpen: Boolean = false,
    val activeIncidents: List<RoadIncident> = emptyList(),
    val isIncidentReportDialogOpen: Boolean = false,
    val isFreeMembershipDialogOpen: Boolean = false,
    val isAdminControlDialogOpen: Boolean = false
)
