/*
 * Declares the bus routing data contract: suspend calls list services, fetch one route or null,
 * load official detours by service code and seed default routes, while stops arrive as a Flow and
 * guidance is computed synchronously from a position, the stops and optional path points.
 */
package cl.belmevio.routing.domain.repository

import cl.belmevio.routing.domain.model.NavigationGuidance
import cl.belmevio.routing.domain.model.OfficialDetour
import cl.belmevio.routing.domain.model.RedRoute
import cl.belmevio.routing.domain.model.RedStop
import cl.belmevio.routing.domain.model.RoutePoint
import kotlinx.coroutines.flow.Flow

interface RedBusRepository {
    suspend fun getAvailableServices(): List<RedRoute>
    suspend fun getRouteDetails(routeId: String): RedRoute?
    fun getStopsForRoute(routeId: String): Flow<List<RedStop>>
    
    fun calculateGuidance(
        currentLat: Double,
        currentLon: Double,
        routeStops: List<RedStop>,
        pathPoints: List<RoutePoint> = emptyList()
    ): NavigationGuidance
    
    suspend fun getOfficialDetoursForRoute(serviceCode: String): List<OfficialDetour>
    
    suspend fun seedDefaultSantiagoRedRoutes()
}
