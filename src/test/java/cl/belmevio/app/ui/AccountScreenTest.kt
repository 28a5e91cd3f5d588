/*
 * Tests account flows through MainActivity's Compose UI: sign-up, sign-out, failed and successful
 * sign-in, profile edits and the admin panel. AppEnvironment (order 0) must start before the
 * compose rule (order 1) launches the activity, so the app finds the test backend. Each result is
 * checked in the ViewModel's current profile and also, through BackendClient, in what the backend
 * stored.
 */
package cl.belmevio.app.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cl.belmevio.app.AppEnvironment
import cl.belmevio.app.MainActivity
import cl.belmevio.authentication.domain.model.UserProfile
import cl.belmevio.core.network.BackendClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // height only: a width qualifier hangs text fields in dialogs (robolectric#8460)
class AccountScreenTest {
    @get:Rule(order = 0) val env = AppEnvironment()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Null while signed out, so the await conditions use it to detect sign-in and sign-out.
     */
    private fun profile() = rule.vm.uiState.value.currentUserProfile
    /**
     * Reads a profile straight from the backend. The default id is the signed-in user's, so
     * calling it while signed out throws.
     */
    private fun stored(id: String = profile()!!.id) = BackendClient.gson.fromJson(BackendClient.get("/profiles/$id").body, UserProfile::class.java)
    private fun text(text: String) = rule.onNodeWithText(text)
    private fun openAccount() = rule.onNodeWithContentDescription("Cuenta").performClick()
    private fun signUp() {
        // Registers through the ViewModel rather than the form, then opens the account dialog.
        rule.vm.signUp("ana@red.cl", "clave1", "Ana Rojas")
        rule.await { profile() != null }
        openAccount()
    }

    @Test
    fun signInFormRegistersSignsOutAndSignsInAgain() {
        openAccount()
        text("¿No tienes cuenta? Regístrate").performClick()
        text("Correo electrónico").performTextInput("ana@red.cl")
        text("Contraseña").performTextInput("clave1")
        text("Nombre completo").performTextInput("Ana Rojas")
        text("Crear Cuenta").performClick()
        rule.await { profile() != null }
        openAccount()
        text("Ana Rojas").assertIsDisplayed()
        text("Cerrar sesión").performClick()
        rule.await { profile() == null }

        openAccount()
        text("Correo electrónico").performTextInput("ana@red.cl")
        // The wrong password must bring up the error text and keep the profile null before the
        // right one is tried.
        text("Contraseña").performTextInput("clave2")
        text("Ingresar").performClick()
        rule.await { rule.has("Correo o contraseña incorrectos") }
        // Uses replacement, not input, so the wrong password is cleared rather than added to.
        text("Contraseña").performTextReplacement("clave1")
        text("Ingresar").performClick()
        rule.await { profile() != null }
        openAccount()
        text("Ana Rojas").assertIsDisplayed()
    }

    @Test
    fun profileEditSavesCompanyThenAvatar() {
        signUp()
        text("Editar perfil").performClick()
        text("Empresa: Metbus").performClick()
        text("Buses Vule").performClick()
        text("Guardar").performClick()
        rule.await { profile()?.company == "Buses Vule" } // the screen shows it once the backend has answered
        text("Buses Vule").assertIsDisplayed()

        // Tapping the current avatar opens the picker. Picking another saves it and closes the
        // picker, as the last check shows.
        text("🚌").performClick()
        text("⚡").performClick()
        rule.await { stored().avatarUrl == "⚡" }
        // Saving the avatar keeps the company set earlier.
        assertEquals("Buses Vule", stored().company)
        text("Elige tu avatar").assertDoesNotExist()
    }

    @Test
    fun adminPanelOnlyForAdminsAndSetsAnotherDriversMembershipAndRole() {
        signUp()
        text("Editar perfil").assertIsDisplayed()
        text("Panel de administración").assertDoesNotExist()
        // Makes the user an admin on the backend directly, so only the app's polling refresh can
        // show it.
        BackendClient.put("/profiles/${profile()!!.id}", profile()!!.copy(role = "admin"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)) // the live poll refreshes the profile
        rule.await { rule.has("Panel de administración") }
        // A second account is created on the backend directly, so the app's session stays with the
        // admin.
        val driver = BackendClient.post("/auth/signup", mapOf("email" to "luis@red.cl", "password" to "clave2", "full_name" to "Luis Soto"))
            .let { BackendClient.gson.fromJson(it.body, UserProfile::class.java) }

        text("Panel de administración").performClick()
        text("Correo del conductor").performTextInput("luis@red.cl")
        text("VIP").performClick()
        text("Guardar").performClick()
        // The admin form closes after a successful save.
        rule.await { !rule.has("Correo del conductor") }
        rule.await { stored(driver.id).membershipType == "VIP" }
        assertEquals("conductor", stored(driver.id).role)
        assertEquals("Gratuita" to "admin", stored().run { membershipType to role }) // the admin's own profile is untouched
        text("Panel de administración").assertIsDisplayed()

        rule.onNodeWithContentDescription("Cerrar").performClick()
        rule.onNodeWithContentDescription("Membresía").performClick()
        text("Plan actual: Gratuita").assertIsDisplayed()
        text("Beneficios Premium activos").assertIsDisplayed() // the admin role counts as Premium
    }
}
