/*
 * Exercises the authentication, incident and remote-config repositories under Robolectric against
 * the backend that the AppEnvironment rule exposes. Each repository is built directly with a
 * DefaultDispatcherProvider, and its suspend methods are called inside runBlocking. The account
 * test is one ordered scenario: each step relies on the session or the registered email left by
 * the step before, and after each call it checks the repository's exposed state. The config test
 * stops the backend part-way, so every call that needs a live server must come before that stop.
 */
package cl.belmevio.authentication

import androidx.test.core.app.ApplicationProvider
import cl.belmevio.app.AppEnvironment
import cl.belmevio.app.data.repository.RemoteConfig
import cl.belmevio.app.data.repository.RemoteConfigRepository
import cl.belmevio.authentication.data.repository.AuthRepositoryImpl
import cl.belmevio.authentication.domain.model.AuthResult
import cl.belmevio.core.concurrent.DefaultDispatcherProvider
import cl.belmevio.core.network.BackendClient
import cl.belmevio.incidents.data.repository.IncidentRepositoryImpl
import cl.belmevio.incidents.domain.model.IncidentType
import cl.belmevio.incidents.domain.model.RoadIncident
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendRepositoriesTest {
    @get:Rule val env = AppEnvironment()
    private val dispatchers = DefaultDispatcherProvider()

    @Test fun accounts() = runBlocking {
        val auth = AuthRepositoryImpl(dispatchers)
        // If signUp returns an Error instead of a Success, the cast throws and the test fails at
        // this line.
        val me = (auth.signUp("ana@red.cl", "clave1", "Ana Soto") as AuthResult.Success).data
        assertEquals("Ana Soto", me.fullName)
        assertEquals(me, auth.currentUserProfile.value)
        assertTrue(auth.isAuthenticated.value)
        // The email differs from the registered one only in letter case, so the duplicate check
        // must ignore case to give this error.
        assertEquals(AuthResult.Error("El correo ya está registrado"), auth.signUp("ANA@red.cl", "otra", "Otra"))
        auth.signOut()
        assertNull(auth.currentUserProfile.value)
        assertFalse(auth.isAuthenticated.value)
        // A wrong password must leave the session signed out.
        assertEquals(AuthResult.Error("Correo o contraseña incorrectos"), auth.signIn("ana@red.cl", "mala"))
        assertFalse(auth.isAuthenticated.value)
        // The profile from a new sign-in must equal the one sign-up returned, so every field of me
        // must survive the round trip.
        assertEquals(AuthResult.Success(me), auth.signIn("ana@red.cl", "clave1"))
        assertTrue(auth.isAuthenticated.value)
        // Only phone, busUnitNumber and company change. fetchProfile must return that copy and
        // also update currentUserProfile.
        val updated = me.copy(phone = "+56911112222", busUnitNumber = "FLXB-12", company = "Vule")
        auth.updateProfile(updated)
        assertEquals(AuthResult.Success(updated), auth.fetchProfile())
        assertEquals(updated, auth.currentUserProfile.value)
    }

    @Test fun incidentsNearPositionOnly() = runBlocking {
        val incidents = IncidentRepositoryImpl(dispatchers)
        // The report sets no id, so the checks below compare title and type rather than whole
        // objects.
        val crash = RoadIncident(userId = "u1", incidentType = IncidentType.ACCIDENT, title = "Choque", latitude = -33.4378, longitude = -70.6505)
        assertTrue(incidents.reportIncident(crash))
        // The query point is about 0.0022° of latitude and 0.0025° of longitude from the crash,
        // roughly 340 m away.
        val near = incidents.fetchActiveIncidentsNear(-33.4400, -70.6480)
        assertEquals(listOf(crash.title to IncidentType.ACCIDENT), near.map { it.title to it.incidentType })
        // The active-incidents state must hold exactly what the last fetch returned.
        assertEquals(near, incidents.getActiveIncidents().value)
        // 0.05° of latitude is about 5.6 km.
        assertEquals(emptyList<RoadIncident>(), incidents.fetchActiveIncidentsNear(-33.4878, -70.6505))
    }

    @Test fun remoteConfigFromOperatorOrHarmlessWhenDown() = runBlocking {
        val repo = RemoteConfigRepository(ApplicationProvider.getApplicationContext(), dispatchers)
        val set = RemoteConfig(9, true, "Actualiza ya", "https://descargas.example/app")
        // withContext(Dispatchers.IO) runs the direct BackendClient call off the runBlocking
        // thread, and it writes the config that the repository should read back.
        assertTrue(withContext(Dispatchers.IO) { BackendClient.put("/config", set) }.isSuccessful)
        assertEquals(set, repo.fetchRemoteConfig())
        // After this stop, every later fetch in this test runs with no server.
        env.backend.stop()
        val down = repo.fetchRemoteConfig()
        // The check fixes no exact fallback. Any version code of 1 or less with forced update off
        // passes.
        assertTrue(down.minRequiredVersionCode <= 1 && !down.forceUpdateEnabled)
    }
}
