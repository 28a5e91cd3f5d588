/*
 * Checks the Room DAOs and the offline address search against the database that DatabaseModule
 * builds from the Robolectric application context. JUnit 4 creates a fresh instance for every test
 * method, so each test opens its own database, and the @After method closes it. The DAO tests
 * insert rows out of order or with repeated ids, then read the first emission of each Flow query
 * to check ordering, replacement and filtering.
 */
package cl.belmevio.core

import androidx.test.core.app.ApplicationProvider
import cl.belmevio.core.database.di.DatabaseModule
import cl.belmevio.core.database.entity.BusRouteEntity
import cl.belmevio.core.database.entity.BusStopEntity
import cl.belmevio.core.database.entity.RecentDestinationEntity
import cl.belmevio.search.data.repository.SearchRepositoryImpl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Built once per test instance. The close() below must run after each test so no connection
     * stays open.
     */
    private val db = DatabaseModule.provideBelmeVioDatabase(ApplicationProvider.getApplicationContext())

    @After fun close() = db.close()

    /**
     * The last constructor argument is the value the list is sorted by, newest (largest) first.
     */
    @Test fun recentDestinationsNewestFirstReplacedAndDeleted() = runBlocking {
        val dao = db.recentDestinationDao()
        dao.insertRecentDestination(RecentDestinationEntity("a", "Plaza", "Centro", -33.43, -70.65, 1))
        dao.insertRecentDestination(RecentDestinationEntity("b", "Mall", "Las Condes", -33.40, -70.57, 2))
        // Id "a" is inserted again with value 3. The old row is replaced, not duplicated, so two
        // rows remain: "a" with its new title first, then "b".
        dao.insertRecentDestination(RecentDestinationEntity("a", "Plaza de Armas", "Centro", -33.43, -70.65, 3))
        assertEquals(listOf("Plaza de Armas", "Mall"), dao.getRecentDestinations().first().map { it.title })
        // Deleting by id removes only the matching row.
        dao.deleteRecentDestination("a")
        assertEquals(listOf("b"), dao.getRecentDestinations().first().map { it.id })
    }

    @Test fun routeCacheOrdersRoutesAndStops() = runBlocking {
        val dao = db.redBusDao()
        fun route(id: String, code: String) = BusRouteEntity(id, code, "Dest $code", "Ida", "#E30613", "[]")
        fun stop(id: String, route: String, seq: Int) = BusStopEntity(id, "PA$id", route, seq, "Parada $id", "Calle", -33.4, -70.6)
        // Routes go in as 506, 210, 109, and getAllRoutes must return them by ascending service
        // code.
        dao.insertRoutes(listOf(route("r506", "506"), route("r210", "210"), route("r109", "109")))
        assertEquals(listOf("109", "210", "506"), dao.getAllRoutes().first().map { it.serviceCode })
        // The stored row must read back equal to an identically built entity, so every column
        // round-trips.
        assertEquals(route("r210", "210"), dao.getRouteById("r210"))
        // An unknown id gives null rather than an error.
        assertNull(dao.getRouteById("nope"))
        // The r506 stops go in with sequences 3, 1, 2, plus one stop on r210. The query must keep
        // only r506 and sort by sequence, giving s1, s2, s3 and leaving out x.
        dao.insertStops(listOf(stop("s3", "r506", 3), stop("s1", "r506", 1), stop("x", "r210", 2), stop("s2", "r506", 2)))
        assertEquals(listOf("s1", "s2", "s3"), dao.getStopsForRoute("r506").first().map { it.id })
    }

    @Test fun addressSearchMatchesPresetsOffline() = runBlocking {
        val search = SearchRepositoryImpl()
        // A whitespace-only query returns the preset landmark list unchanged.
        assertEquals(search.getPresetSantiagoLandmarks(), search.searchAddresses("  "))
        // Wall-clock timing around one search. The 2000 ms limit guards against the search waiting
        // on anything slow such as a network lookup.
        val start = System.currentTimeMillis()
        // "central" is a title (Estación Central) and part of an address (Terminal Alameda).
        assertEquals(listOf("Estación Central", "Terminal Alameda"), search.searchAddresses(" CENTRAL ").map { it.title })
        val took = System.currentTimeMillis() - start
        // The padded, upper-case query " CENTRAL " above still matched, so matching ignores case
        // and surrounding spaces.
        assertTrue("offline search took $took ms", took < 2000)
    }
}
