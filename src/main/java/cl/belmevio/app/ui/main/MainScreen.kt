/*
 * Renders the main driving screen from MainViewModel's UI state. It draws a full-screen map, a top
 * column with the guidance card and a GPS warning, a column of round control buttons, a bottom
 * bar, and then either one blocking screen or whichever dialogs are open. Data flows one way: the
 * state flow is collected and passed down, and every button or dialog callback is a view-model
 * method reference that changes that state. The root Box stacks its children in order, so the
 * blocking screen, composed last, lies over the map and controls.
 */
package cl.belmevio.app.ui.main

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import cl.belmevio.app.ui.auth.AdminControlDialog
import cl.belmevio.app.ui.auth.AuthDialog
import cl.belmevio.app.ui.auth.DarkBg
import cl.belmevio.app.ui.auth.GlassBorder
import cl.belmevio.app.ui.auth.GlassCardBg
import cl.belmevio.app.ui.auth.RedAccent
import cl.belmevio.app.ui.auth.glassFieldColors
import cl.belmevio.authentication.domain.model.UserProfile
import cl.belmevio.incidents.ui.IncidentReportDialog
import cl.belmevio.map.ui.SantiagoMapView

/**
 * Deep dark red used for the glass panels and the speed badge gradient.
 */
internal val GlassRedDeep = Color(0xFF3D000C)

/**
 * Map with guidance, controls, GPS card and bottom bar. A blocking screen (no internet,
 * maintenance, forced update) covers everything and hides the dialogs.
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // collectAsState recomposes MainScreen on each new state; state is the snapshot this pass
    // reads everywhere below.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val context = LocalContext.current
    // The only screen-local UI flag. It lives in composition, not in the view model, so it is lost
    // if the screen leaves composition.
    val isServiceSelectorOpen = remember { mutableStateOf(false) }
    // The result callback ignores which permissions were granted and always asks the view model to
    // re-check, so a denial goes through the same path as a grant.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { viewModel.checkPermissionsAndStart() }
    // With no guidance, the card is hidden, the map gets no next stop or rejoin point, and
    // isOffRoute falls back to false.
    val guidance = state.guidance

    Box(modifier = Modifier.fillMaxSize()) {
        // Every map input comes from the same state snapshot, so a single state change updates the
        // map and its overlays together.
        SantiagoMapView(
            modifier = Modifier.fillMaxSize(),
            userLocation = state.userLocation,
            selectedRoute = state.selectedRoute,
            routeStops = state.routeStops,
            nextStop = guidance?.nextStop,
            guidance = guidance,
            activeIncidents = state.activeIncidents,
            officialDetours = state.officialDetours,
            is3DViewMode = state.is3DViewMode,
            isOffRoute = guidance?.isOffRoute ?: false,
            rejoinPoint = guidance?.rejoinPoint,
            styleUrl = state.mapStyleUrl,
            isTrackingActive = state.isTrackingActive,
            recenterCounter = state.recenterCounter
        )

        // statusBarsPadding keeps the guidance card below the system status bar.
        Column(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(12.dp)) {
            if (guidance != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(GlassRedDeep.copy(alpha = 0.92f))
                        .border(1.5.dp, GlassBorder, RoundedCornerShape(20.dp))
                        .padding(14.dp)
                ) {
                    Text(guidance.maneuverInstruction, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    // A blank street name is skipped rather than leaving an empty line.
                    if (guidance.currentStreetName.isNotBlank()) {
                        Text(guidance.currentStreetName, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    }
                    // The rejoin hint appears only while guidance reports being off route.
                    if (guidance.isOffRoute) {
                        Text(guidance.rejoinInstruction, color = Color(0xFFFFD600), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Shown when either check fails: with permission granted but GPS hardware off, the
            // card still appears.
            if (!state.hasLocationPermission || !state.isGpsHardwareEnabled) {
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xFFD32F2F))
                ) {
                    // Receives the launcher created above, so a permission request started from
                    // the card ends in checkPermissionsAndStart.
                    GpsOffCardContent(context, permissionLauncher)
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Icons reflect the current state. Each click only calls the view model, so an icon
            // changes once the new state arrives and recomposes.
            MapControlButton(
                if (state.isAudioAlertsEnabled) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                "Alertas de voz",
                viewModel::toggleAudioAlerts
            )
            // The 3D toggle shows ViewInAr in 3D mode and Map otherwise.
            MapControlButton(if (state.is3DViewMode) Icons.Default.ViewInAr else Icons.Default.Map, "Vista 3D/2D", viewModel::toggle3DViewMode)
            MapControlButton(Icons.Default.Layers, "Estilo de mapa", viewModel::toggleMapStyle)
            MapControlButton(Icons.Default.MyLocation, "Centrar", viewModel::onRecenterClicked)
            // The demo button shows Stop while a demo runs and PlayArrow otherwise.
            MapControlButton(if (state.isDemoRunning) Icons.Default.Stop else Icons.Default.PlayArrow, "Demo", viewModel::toggleDemoMode)
            MapControlButton(Icons.Default.ReportProblem, "Reportar incidente", viewModel::openIncidentReportDialog)
            MapControlButton(Icons.Default.AccountCircle, "Cuenta", viewModel::openAuthDialog)
            // The membership button is shown whether or not anyone is signed in;
            // FreeMembershipDialog handles the signed-out case.
            MapControlButton(Icons.Default.WorkspacePremium, "Membresía", viewModel::openFreeMembershipDialog)
        }

        // Modifier order matters: clip comes before background and clickable, so the fill and the
        // press ripple follow the rounded shape. The click handler receives the selector's open
        // flag.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(12.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(GlassRedDeep.copy(alpha = 0.92f))
                .clickable(onClick = OpenServiceSelectorAction(isServiceSelectorOpen))
        ) {
            // The bar is given the State holder rather than the snapshot.
            MainScreenBottomBar(uiState)
        }

        when {
            // Branches are checked in order, so at most one blocking screen shows: no internet
            // wins over maintenance, and maintenance wins over a forced update. With both
            // maintenance and force update set, only the maintenance screen is drawn.
            state.isNoInternetLockActive -> BlockingScreen(
                imageRes = null,
                title = "Sin conexión a Internet",
                message = "Revisa tus datos móviles o Wi-Fi e inténtalo nuevamente.",
                buttonText = "Reintentar",
                onButtonClick = viewModel::retryConnection
            )
            // No button is passed, so this screen offers no way out; it stays until the state
            // clears the flag.
            state.isMaintenanceModeActive -> BlockingScreen(
                imageRes = cl.belmevio.app.R.drawable.ic_mantenimiento,
                title = "Mantenimiento",
                message = state.maintenanceMessage
            )
            // The button opens forceUpdateDownloadUrl through ACTION_VIEW, and the lock itself
            // stays until the state changes.
            state.isForceUpdateRequired -> BlockingScreen(
                imageRes = cl.belmevio.app.R.drawable.ic_actualizar,
                title = "Actualización obligatoria",
                message = state.forceUpdateMessage,
                buttonText = "Descargar actualización",
                onButtonClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.forceUpdateDownloadUrl)))
                    } catch (e: ActivityNotFoundException) {
                        // Sin navegador no hay dónde abrir el enlace; la pantalla sigue bloqueada.
                    }
                }
            )
            else -> {
                // Dialogs are composed only when no lock is active. Their open flags live in state
                // and are left untouched, so a dialog that was open when the lock appeared shows
                // again once it clears. Each flag is checked on its own, so several dialogs can be
                // composed together.
                if (isServiceSelectorOpen.value) {
                    ServiceSelectorDialog(state, viewModel, isServiceSelectorOpen)
                }
                // All account actions are forwarded to the view model; the dialog only gets the
                // current profile, the loading flag and the error text.
                if (state.isAuthDialogOpen) {
                    AuthDialog(
                        userProfile = state.currentUserProfile,
                        isLoading = state.isAuthLoading,
                        errorMessage = state.authErrorMessage,
                        onDismiss = viewModel::closeAuthDialog,
                        onSaveProfile = viewModel::updateProfile,
                        onOpenAdminPanel = viewModel::openAdminControlDialog,
                        onSignOut = viewModel::signOut,
                        onSignIn = viewModel::signIn,
                        onSignUp = viewModel::signUp
                    )
                }
                // Saving calls updateUserMembership with email, membership and role, and then the
                // dialog itself calls closeAdminControlDialog.
                if (state.isAdminControlDialogOpen) {
                    AdminControlDialog(onDismiss = viewModel::closeAdminControlDialog, onSave = viewModel::updateUserMembership)
                }
                if (state.isFreeMembershipDialogOpen) {
                    // Receives the possibly null current profile; the dialog handles the
                    // signed-out case.
                    FreeMembershipDialog(state.currentUserProfile, viewModel::closeFreeMembershipDialog)
                }
                if (state.isIncidentReportDialogOpen) {
                    // Incident reports go to reportIncident, and closing goes through the view
                    // model so the flag in state is cleared.
                    IncidentReportDialog(onDismiss = viewModel::closeIncidentReportDialog, onReport = viewModel::reportIncident)
                }
            }
        }
    }
}

/**
 * Asks for location permission when missing; with permission granted the GPS itself is off, so it
 * opens the system location settings.
 */
internal fun requestLocationPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    // Either fine or coarse access counts as granted, so a user who allowed only approximate
    // location is sent to settings rather than asked again.
    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
        // Both permissions are requested together; on recent Android versions the user may still
        // grant only coarse access.
        launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    } else {
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when context is not an
        // Activity.
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

@Composable
private fun MapControlButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // A 46dp circular button; description also serves as the accessibility label for the icon.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(GlassRedDeep.copy(alpha = 0.92f))
            .border(1.dp, GlassBorder, CircleShape)
    ) {
        Icon(icon, contentDescription = description, tint = Color.White)
    }
}

/**
 * Opaque full-screen lock; the empty pointerInput keeps touches from reaching the map below.
 */
@Composable
private fun BlockingScreen(
    imageRes: Int?,
    title: String,
    message: String,
    buttonText: String? = null,
    onButtonClick: () -> Unit = {}
) {
    // background comes before padding, so the dark fill covers the full screen while only the
    // content is inset by 32dp.
    Column(
        modifier = Modifier.fillMaxSize().background(DarkBg).pointerInput(Unit) {}.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Without an image, its spacer is skipped too, so the title sits at the top of the
        // centered group.
        if (imageRes != null) {
            Image(painter = painterResource(imageRes), contentDescription = null, modifier = Modifier.size(160.dp))
            Spacer(Modifier.height(24.dp))
        }
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(message, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp, textAlign = TextAlign.Center)
        // Without buttonText no button is drawn and onButtonClick is never used.
        if (buttonText != null) {
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onButtonClick,
                colors = ButtonDefaults.buttonColors(containerColor = RedAccent, contentColor = Color.White)
            ) { Text(buttonText, fontWeight = FontWeight.Black) }
        }
    }
}

@Composable
private fun ServiceSelectorDialog(
    state: MainUiState,
    viewModel: MainViewModel,
    isServiceSelectorOpen: MutableState<Boolean>
) {
    // Tapping outside or pressing back only resets the local flag; the search query in the view
    // model is not reset here.
    Dialog(onDismissRequest = { isServiceSelectorOpen.value = false }) {
        Surface(shape = RoundedCornerShape(24.dp), color = GlassCardBg) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("Seleccionar recorrido", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(12.dp))
                // Controlled by view-model state: typed text appears only after
                // onSearchQueryChanged updates searchQuery and MainScreen recomposes.
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = viewModel::onSearchQueryChanged,
                    label = { Text("Buscar servicio, destino o sentido") },
                    singleLine = true,
                    colors = glassFieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // heightIn caps the list at 420dp so long result lists scroll inside the dialog,
                // and LazyColumn composes only the visible rows.
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Shows state.filteredRoutes as given; no filtering happens here.
                    items(state.filteredRoutes) { route ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Selecting passes only routeId to the view model, then closes
                                    // the dialog in the same click.
                                    viewModel.selectRoute(route.routeId)
                                    isServiceSelectorOpen.value = false
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(route.serviceCode, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            Spacer(Modifier.width(6.dp))
                            // Direction is drawn as a small yellow badge; clip precedes background
                            // so the badge corners are rounded.
                            Text(
                                route.direction,
                                color = Color.Black,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFFFFD600))
                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(route.destinationName, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FreeMembershipDialog(profile: UserProfile?, onDismiss: () -> Unit) {
    // A null profile shows a sign-in prompt instead of plan details, and the only button just
    // dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = GlassCardBg,
        title = { Text("Membresía BelmeVio", color = Color.White, fontWeight = FontWeight.Black) },
        text = {
            if (profile == null) {
                Text("Inicia sesión para ver tu membresía", color = Color.White)
            } else {
                Column {
                    Text("Plan actual: ${profile.membershipType}", color = Color.White, fontWeight = FontWeight.Bold)
                    // The premium line is driven by isPremium, independent of the membershipType
                    // text shown above it.
                    Text(
                        if (profile.isPremium) "Beneficios Premium activos" else "Sin beneficios Premium",
                        color = Color.White.copy(alpha = 0.85f)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar", color = RedAccent, fontWeight = FontWeight.Black) }
        }
    )
}
