/*
 * Drives the real MainActivity under Robolectric and checks MainViewModel state and the voice
 * clips it plays. Each test starts with fine-location permission granted and waits for the route
 * list. Positions are fed through the shadow LocationManager, and clips are read from the recorded
 * ShadowMediaPlayer instances. The await helper polls the main looper until a condition holds, and
 * finish tears the activity down so the next test starts clean.
 */
package cl.belmevio.app

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cl.belmevio.app.ui.main.MainViewModel
import cl.belmevio.routing.domain.model.RoutePoint
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Routes, guidance, voice, location, demo and street names through the started MainActivity's MainViewModel. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * AppEnvironment runs as a rule, so the backend URL and the online network already exist when
     * start() builds the activity.
     */
    @get:Rule val env = AppEnvironment()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the system LocationManager. simulateLocation pushes fixes and setProviderEnabled
     * switches providers on and off.
     */
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var vm: MainViewModel
    /**
     * Read fresh on each access, so assertions always see the latest emitted state.
     */
    private val state get() = vm.uiState.value
    /**
     * Counter for fix timestamps, advanced by fix() so each location comes one second after the
     * previous one.
     */
    private var fixes = 0L

    @Before
    fun start() {
        // Every clip can be prepared; each MediaPlayer is recorded with the raw id it was given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Granted before the activity is built, so the ViewModel sees the permission when it
        // starts. gpsFixReachesStateAndGpsOffIsReported checks this at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // setup() runs create through resume. The ViewModel comes from the activity's store, so it
        // is the same instance the screen uses.
        vm = ViewModelProvider(activity.setup().get())[MainViewModel::class.java]
        await { state.availableRoutes.isNotEmpty() }
    }

    /** A Recomposer left running would keep later Compose tests from ever getting idle. */
    @After
    fun finish() {
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
        // Runs tasks posted during teardown before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun searchByCodeDestinationAndDirection() {
        // ids sets the query and reads the filtered list at once. A blank query returns all four
        // routes in list order, so whitespace alone filters nothing.
        fun ids(q: String): List<String> { vm.onSearchQueryChanged(q); return state.filteredRoutes.map { it.routeId } }
        assertEquals(listOf("506_I", "506_R"), ids("506"))
        assertEquals(listOf("210_I"), ids("puente"))
        assertEquals(listOf("506_R"), ids("Regreso"))
        assertEquals(listOf("506_I", "506_R", "210_I", "405_I"), ids(" "))
    }

    @Test
    fun selectRouteLoadsDetailsDetoursStopsAndAnnouncesStart() {
        select()
        // Route 506_I's path has 47 points; pt() below indexes into them.
        assertEquals("Peñalolén" to 47, state.selectedRoute!!.destinationName to state.selectedRoute!!.pathPoints.size)
        assertEquals(listOf("DESVIO_506_BAQUEDANO", "DESVIO_ALL_LA_MONEDA"), state.officialDetours.map { it.id })
        assertEquals(7 to 7, state.routeStops.size to state.guidance!!.totalStops)
        // Only the start clip has played so far.
        assertEquals(listOf(R.raw.empecemosrecorrido), sounds())
    }

    @Test
    fun voiceAlertsByDistanceWindow() {
        select()
        // Robolectric's clock starts near 0; the off-route alert is spaced 15 s from time 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val expected = mutableListOf(R.raw.empecemosrecorrido)
        // Each fix falls inside one alert's distance window. The expected list grows by one clip
        // per fix, so a missing, extra or reordered clip fails at that step.
        for ((fix, sound) in listOf(
            pt(2, .5) to R.raw.seaproximaparadero, // 162 m before stop PA436
            pt(6) to R.raw.v300metrosaladerecha, // 325 m before the right turn
            pt(9) to R.raw.virarderecha, // 59 m
            pt(36) to R.raw.v300metrosalaizquierda, // 299 m before the left turn
            pt(37, .5) to R.raw.virarizquierda, // 60 m
            pt(25, east = .0015) to R.raw.desvio, // 139 m off the path
        )) {
            moveTo(fix)
            expected += sound
            assertEquals(expected, sounds())
        }
        // With alerts switched off, a fix inside the stop-approach window plays nothing more.
        vm.toggleAudioAlerts()
        moveTo(pt(17, .75)) // 149 m before stop PA1150
        assertEquals(expected, sounds())
    }

    @Test
    fun gpsFixReachesStateAndGpsOffIsReported() {
        assertTrue(state.hasLocationPermission && state.isGpsHardwareEnabled)
        // Location.speed is in m/s, and 10 m/s × 3.6 gives the 36 km/h seen in userLocation.
        moveTo(fix(-33.45, -70.63).apply { speed = 10f })
        assertEquals(36f, state.userLocation!!.speedKmh, .01f)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The hardware flag changes only when permissions are checked again after the provider is
        // switched off.
        vm.checkPermissionsAndStart()
        assertFalse(state.isGpsHardwareEnabled)
        activity.pause().stop().destroy() // the ViewModel is cleared: tracking stops
        // An empty listener list shows the location request was removed.
        assertEquals(emptyList<Any>(), gps.locationUpdateListeners)
    }

    @Test
    fun demoDrivesAlongRouteUntilToggledOff() {
        select()
        val path = state.selectedRoute!!.pathPoints
        fun here() = state.userLocation!!.let { RoutePoint(it.latitude, it.longitude) }
        vm.toggleDemoMode()
        assertEquals(path[0], here())
        // One path point a second, in four steps; 100 ms ticks cannot skip a step.
        repeat(40) { if (here() != path[2]) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(path[2], here())
        vm.toggleDemoMode()
        // Two more seconds pass after toggling off, and the position must stay at path[2], showing
        // the demo loop stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(state.isDemoRunning)
        assertEquals(path[2], here())
    }

    @Test
    fun geocodedStreetNeedsTwoEqualAnswersAndFortyMetres() {
        select()
        // The geocoder is a private field. It is read by reflection so its shadow can be given a
        // fixed answer.
        val geocoder = MainViewModel::class.java.getDeclaredField("geocoder").apply { isAccessible = true }.get(vm) as Geocoder
        shadowOf(geocoder).setFromLocation(listOf(Address(Locale.US).apply { thoroughfare = "Calle Uno" }))
        // Six rounds of looper idle plus a 50 ms sleep, about 300 ms in all, let background
        // lookups finish before the name is read.
        fun street(): String { repeat(6) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }; return state.guidance!!.currentStreetName }
        moveTo(pt(2))
        assertEquals("Alameda", street()) // first answer is only pending
        moveTo(pt(2, east = .0001)) // about 9 m: same snapped point, no lookup
        assertEquals("Alameda", street())
        moveTo(pt(3)) // 108 m on: the second equal answer is confirmed
        await { state.guidance!!.currentStreetName == "Calle Uno" }
    }

    private fun select() {
        vm.selectRoute("506_I")
        // Waits for both the stops and the start clip, so sounds() begins with exactly one entry.
        await { state.routeStops.isNotEmpty() && players.isNotEmpty() }
    }

    private fun sounds() = players.map { it.sourceResId }

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        elapsedRealtimeNanos = ++fixes * 1_000_000_000L // one default update interval (1 s) apart
    }

    private fun pt(i: Int, f: Double = 0.0, east: Double = 0.0): Location {
        val p = state.selectedRoute!!.pathPoints
        // Moves a fraction f of the way from path point i toward point i+1 and adds east degrees
        // of longitude; for example, pt(2, .5) is the midpoint of points 2 and 3. i + 1 must be
        // inside the path.
        return fix(p[i].latitude + (p[i + 1].latitude - p[i].latitude) * f, p[i].longitude + (p[i + 1].longitude - p[i].longitude) * f + east)
    }

    private fun moveTo(fix: Location) {
        gps.simulateLocation(fix)
        // Waits until the ViewModel reports exactly this position, so later assertions see what
        // this fix caused.
        await { state.userLocation?.let { it.latitude == fix.latitude && it.longitude == fix.longitude } == true }
    }

    private fun await(condition: () -> Boolean) {
        // Polls up to 100 times, 50 ms apart, which is about five seconds of real time before
        // failing.
        repeat(100) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        fail("condition not reached")
    }
}
