/*
 * Tests main-screen behaviour through the Compose UI: start-up controls, the GPS card, the route
 * selector, map toggles, the membership dialog and incident reports. A second class covers the
 * blocking screens, starting offline. The AppRule extensions give each test the activity's
 * MainViewModel, a text lookup and a five-second wait. markers counts map nodes whose content
 * description contains a title. Both classes start AppEnvironment before the activity.
 */
package cl.belmevio.app.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import cl.belmevio.app.AppEnvironment
import cl.belmevio.app.BelmeVioApplication
import cl.belmevio.app.MainActivity
import cl.belmevio.app.data.repository.RemoteConfig
import cl.belmevio.app.ui.main.MainViewModel
import cl.belmevio.core.network.BackendClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The type that createAndroidComposeRule<MainActivity>() returns, so these extensions apply to the
 * rules here and in AccountScreenTest.
 */
internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The Hilt-built ViewModel the activity shows. */
internal val AppRule.vm get() = ViewModelProvider(activity)[MainViewModel::class.java]
/**
 * True when one or more semantics nodes show this text. Unlike onNodeWithText, it does not fail on
 * zero or several matches.
 */
internal fun AppRule.has(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
/**
 * Waits through Compose idling until the condition holds, and throws after 5000 ms.
 */
internal fun AppRule.await(condition: () -> Boolean) = waitUntil(timeoutMillis = 5000, condition = condition)

/** Marker titles are the map nodes' content descriptions. */
private fun AppRule.markers(title: String) =
    onAllNodesWithContentDescription(title, substring = true).fetchSemanticsNodes().size

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // height only: a width qualifier hangs text fields in dialogs (robolectric#8460)
class MainScreenTest {
    @get:Rule(order = 0) val env = AppEnvironment()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMainScreen() {
        assertTrue(rule.activity.application is BelmeVioApplication)
        rule.await { rule.vm.uiState.value.availableRoutes.isNotEmpty() }
        // The speed label shows the main screen has been drawn.
        rule.onNodeWithText("km/h").assertIsDisplayed()
        listOf("Alertas de voz", "Vista 3D/2D", "Estilo de mapa", "Centrar", "Demo", "Reportar incidente", "Cuenta", "Membresía")
            .forEach { rule.onNodeWithContentDescription(it).assertIsDisplayed() }
        // None of the three blocking screens appears when online with the default config.
        listOf("Sin conexión a Internet", "Mantenimiento", "Actualización obligatoria")
            .forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun gpsCardAsksForPermissionThenForTheGps() {
        val app = rule.activity.application
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // The provider is on, so once permission is granted the card should go away.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        rule.onNodeWithText("Activar GPS").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        // The app asks for fine and coarse location together, in this order.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        rule.await { !rule.has("Activar GPS") }

        // With permission but the GPS off, the card comes back and opens the location settings.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The network provider goes off too, so no location source is left.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // The test relies on Centrar causing the location check that brings the card back.
        rule.onNodeWithContentDescription("Centrar").performClick()
        rule.onNodeWithText("Activar GPS").performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun serviceSelectorFiltersAndSelectsARoute() {
        rule.await { rule.vm.uiState.value.availableRoutes.isNotEmpty() }
        // Tapping the speed readout opens the service selector.
        rule.onNodeWithText("km/h").performClick()
        rule.onNodeWithText("Maipú").assertIsDisplayed()
        // The query matches only route 405's destination, so other routes' destinations disappear.
        rule.onNodeWithText("Buscar servicio, destino o sentido").performTextInput("condes")
        rule.await { !rule.has("Maipú") }
        rule.onNodeWithText("Puente Alto").assertDoesNotExist()
        rule.onNodeWithText("Las Condes").performClick()
        // Selecting loads the route's stops, and five map markers whose titles contain "[PA3" must
        // appear.
        rule.await { rule.markers("[PA3") == 5 }
        rule.onNodeWithText("Seleccionar recorrido").assertDoesNotExist()
        rule.onNodeWithText("405").assertIsDisplayed()
    }

    @Test
    fun mapControlsToggleTheirFlags() {
        fun flags() = rule.vm.uiState.value.run {
            // The style is compared by the path after "/gl/", so the host part of the URL does not
            // matter.
            listOf(is3DViewMode, mapStyleUrl.substringAfter("/gl/"), recenterCounter, isAudioAlertsEnabled)
        }
        fun pressAll() = listOf("Vista 3D/2D", "Estilo de mapa", "Centrar", "Alertas de voz")
            .forEach { rule.onNodeWithContentDescription(it).performClick() }
        // Defaults are 3D on, light style, counter 0 and alerts on. Each pressAll flips the three
        // flags and adds one to the counter, so two rounds bring the flags back with the counter
        // at 2.
        assertEquals(listOf(true, "positron-gl-style/style.json", 0, true), flags())
        pressAll()
        assertEquals(listOf(false, "dark-matter-gl-style/style.json", 1, false), flags())
        pressAll()
        assertEquals(listOf(true, "positron-gl-style/style.json", 2, true), flags())
    }

    @Test
    fun membershipDialogOpensAndCloses() {
        rule.onNodeWithContentDescription("Membresía").performClick()
        rule.onNodeWithText("Inicia sesión para ver tu membresía").assertIsDisplayed()
        rule.onNodeWithText("Cerrar").performClick()
        // The dialog's title must be gone after closing.
        rule.onNodeWithText("Membresía BelmeVio").assertDoesNotExist()
    }

    @Test
    fun reportedIncidentReachesTheMap() {
        // Selecting a route and starting the demo gives a user location before the report is made.
        rule.vm.selectRoute("210_I")
        rule.await { rule.vm.uiState.value.selectedRoute != null }
        rule.onNodeWithContentDescription("Demo").performClick()
        rule.await { rule.vm.uiState.value.userLocation != null }
        rule.onNodeWithContentDescription("Reportar incidente").performClick()
        rule.onNodeWithText("💥 Accidente").performClick()
        // Exactly one map marker carries the reported incident's title, and the report dialog is
        // gone.
        rule.await { rule.markers("💥 Accidente") == 1 }
        rule.onNodeWithText("Reportar incidente").assertDoesNotExist()
    }
}

/**
 * Starts with no internet capability, so the offline screen comes first. The test then goes online
 * and walks through the remote-config blocks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // height only: a width qualifier hangs text fields in dialogs (robolectric#8460)
class MainScreenOfflineTest {
    @get:Rule(order = 0) val env = AppEnvironment(online = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun blockingScreensFollowNetworkAndRemoteConfig() {
        rule.await { rule.has("Sin conexión a Internet") }
        env.setOnline(true)
        // Reintentar checks connectivity again after setOnline has changed the capability.
        rule.onNodeWithText("Reintentar").performClick()
        rule.await { !rule.has("Sin conexión a Internet") }

        // The config is written on the backend, and checkRemoteConfigVersion is called directly
        // instead of waiting for a poll.
        BackendClient.put("/config", RemoteConfig(forceUpdateEnabled = true))
        rule.vm.checkRemoteConfigVersion()
        rule.await { rule.has("Mantenimiento") }

        val url = "https://descargas.belmevio.cl/app.apk"
        // This config replaces the previous one, so the maintenance screen goes away while the
        // required version 2 blocks the installed build.
        BackendClient.put("/config", RemoteConfig(minRequiredVersionCode = 2, downloadUrl = url))
        rule.vm.checkRemoteConfigVersion()
        rule.await { rule.has("Actualización obligatoria") }
        rule.onNodeWithText("Mantenimiento").assertDoesNotExist()
        rule.onNodeWithText("Descargar actualización").performClick()
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        // The download button opens the configured address with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), intent.action to intent.data)

        // Once the installed build meets the minimum, the block clears.
        shadowOf(rule.activity.packageManager).getInternalMutablePackageInfo(rule.activity.packageName).longVersionCode = 2
        // Changing the package info does nothing until the config is checked again.
        rule.vm.checkRemoteConfigVersion()
        rule.await { !rule.has("Actualización obligatoria") }
    }
}
