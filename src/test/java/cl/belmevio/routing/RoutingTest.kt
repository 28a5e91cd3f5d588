/*
 * Tests the RedBus routing repository against the app's bundled GTFS assets, so the expected
 * codes, counts and distances belong to that data and change with it. One test checks the route
 * catalogue and how main street names are taken from stop names. Another feeds positions
 * interpolated along path segments of route 506_I into calculateGuidance. It checks the next stop,
 * turn instructions and off-route detection, including the case with no stops. The last test
 * checks which official detours match a service code.
 */
package cl.belmevio.routing

import androidx.test.core.app.ApplicationProvider
import cl.belmevio.core.concurrent.DefaultDispatcherProvider
import cl.belmevio.routing.data.repository.RedBusRepositoryImpl
import cl.belmevio.routing.domain.model.ManeuverType
import cl.belmevio.routing.domain.model.RoutePoint
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The main-street name that several stop and guidance assertions expect.
 */
private const val VM = "Av. Vicuña Mackenna"

/** The routing repository over the real GTFS assets. */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private val repo = RedBusRepositoryImpl(ApplicationProvider.getApplicationContext(), DefaultDispatcherProvider())

    @Test
    fun catalogueAndStopsWithStreetNames() = runBlocking {
        val routes = repo.getAvailableServices()
        // This is the repository's output order. It is not sorted by route id or by service code.
        assertEquals(listOf("506_I", "506_R", "210_I", "405_I"), routes.map { it.routeId })
        val r = routes[0]
        // Route 506_I heads to Peñalolén in direction "IDA", and its path has 47 points.
        assertEquals(listOf("506", "Peñalolén", "IDA", 47), listOf(r.serviceCode, r.destinationName, r.direction, r.pathPoints.size))
        assertEquals(RoutePoint(-33.44177, -70.64459), r.pathPoints[0])
        val stops = repo.getStopsForRoute("506_I").first()
        assertEquals("PA433", stops[0].stopCode)
        // "PAxxx-Street esq. Other" and "PAxxx-Street / Other" both give the main street.
        assertEquals(listOf("Alameda", "Alameda", VM, VM, VM, "Av. Grecia", "Av. Grecia"), stops.map { it.streetName })
        // An unknown route id gives an empty stop list, not an error.
        assertTrue(repo.getStopsForRoute("nope").first().isEmpty())
    }

    @Test
    fun guidanceRules() = runBlocking {
        // The !! throws if the route is missing, which fails the test.
        val path = repo.getRouteDetails("506_I")!!.pathPoints
        val stops = repo.getStopsForRoute("506_I").first()
        // at(i, f, east) returns the guidance at fraction f along the segment from path[i] to
        // path[i+1], shifted east by `east` degrees of longitude. i must be at most path.size - 2.
        // For example, at(2, .5) is the midpoint of the third segment.
        fun at(i: Int, f: Double = 0.0, east: Double = 0.0) = repo.calculateGuidance(
            path[i].latitude + (path[i + 1].latitude - path[i].latitude) * f,
            path[i].longitude + (path[i + 1].longitude - path[i].longitude) * f + east, stops, path)

        val g = at(2, .5)
        // At that midpoint the next stop, PA436, is 162 m ahead. The index is 2, and the route has
        // 7 stops.
        assertEquals(listOf("PA436", 162, 2, 7), listOf(g.nextStop?.stopCode, g.distanceToNextStopMeters, g.currentStopIndex, g.totalStops))
        // With no turn near, the instruction names the street the bus is on.
        assertEquals("Continúa directo por Alameda", g.maneuverInstruction)
        // Past stop 2 (PA436): the next stop is stop 3; the right turn onto Vicuña Mackenna is ahead.
        val right = at(6)
        assertEquals("PA1150" to 3, right.nextStop?.stopCode to right.currentStopIndex)
        assertEquals(ManeuverType.TURN_RIGHT, right.maneuverType)
        // The instruction gives the distance to the turn in metres and names the street being
        // turned onto.
        assertEquals("En 325 m, gira a la derecha por $VM", right.maneuverInstruction)
        val left = at(36)
        assertEquals(ManeuverType.TURN_LEFT, left.maneuverType)
        assertEquals("En 299 m, gira a la izquierda por Av. Grecia", left.maneuverInstruction)
        // About 93 m beside the path is still on route; about 139 m is off route.
        assertFalse(at(25, east = .001).isOffRoute)
        val off = at(25, east = .0015)
        assertTrue(off.isOffRoute)
        assertEquals(ManeuverType.OFF_ROUTE, off.maneuverType)
        // The warning shows the same deviation distance as the rejoin instruction below.
        assertEquals("⚠️ Desviado 139m de la ruta. Reincorpórate al trazado", off.maneuverInstruction)
        assertEquals("Indicación de Retorno: Avance 139m hacia $VM (PA1156) para retomar recorrido", off.rejoinInstruction)
        assertEquals(RoutePoint(stops[3].latitude, stops[3].longitude), off.rejoinPoint)

        // With an empty stop list there is no next stop, and the instruction asks the user to pick
        // a route.
        val none = repo.calculateGuidance(path[0].latitude, path[0].longitude, emptyList(), path)
        assertNull(none.nextStop)
        assertEquals("Selecciona tu recorrido RED para iniciar la navegación", none.maneuverInstruction)
    }

    @Test
    fun detourMatching() = runBlocking {
        suspend fun ids(code: String) = repo.getOfficialDetoursForRoute(code).map { it.id }
        val both = listOf("DESVIO_506_BAQUEDANO", "DESVIO_ALL_LA_MONEDA")
        // Code "506" gets its own detour and the one for all routes.
        assertEquals(both, ids("506"))
        // "506e" matches the same 506 detour, so matching is not exact equality of codes.
        assertEquals(both, ids("506e"))
        // A service with no detour of its own gets only the all-routes one.
        assertEquals(listOf("DESVIO_ALL_LA_MONEDA"), ids("210"))
    }
}
