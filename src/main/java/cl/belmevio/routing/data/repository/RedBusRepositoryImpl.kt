/*
 * Loads bus routes, stops and detours from bundled JSON assets with Gson and maps them into domain
 * models, filling in defaults for missing fields. It also turns a live GPS position into
 * navigation guidance against a route's stops and polyline. The parsed route asset is kept in
 * memory after the first successful read. Street names from the Android Geocoder are cached by
 * rounded coordinate. calculateGuidance snaps the position to the nearest path vertex, picks the
 * next stop and labels every polyline vertex with a street name. It then scans ahead for a sharp
 * bearing change and builds Spanish instruction text from the result.
 */
package cl.belmevio.routing.data.repository

import android.content.Context
import android.location.Geocoder
import cl.belmevio.core.concurrent.DispatcherProvider
import cl.belmevio.routing.domain.model.ManeuverType
import cl.belmevio.routing.domain.model.NavigationGuidance
import cl.belmevio.routing.domain.model.OfficialDetour
import cl.belmevio.routing.domain.model.RedRoute
import cl.belmevio.routing.domain.model.RedStop
import cl.belmevio.routing.domain.model.RoutePoint
import cl.belmevio.routing.domain.repository.RedBusRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStreamReader
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Hilt keeps one instance per application, so the route cache and street-name cache below are
 * shared by every caller.
 */
@Singleton
class RedBusRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dispatchers: DispatcherProvider
) : RedBusRepository {

    /**
     * Stays null until a parse of the route asset completes; a failed read leaves it null, so the
     * next call tries again.
     */
    private var inMemoryGtfsCache: List<GtfsRouteAsset>? = null
    /**
     * Only accepted, non-empty street names are stored, so lookups that failed or were rejected
     * are repeated on later calls.
     */
    private val streetNameCache = ConcurrentHashMap<String, String>()

    /**
     * Returns "" when either coordinate is exactly zero, when there is no address or thoroughfare,
     * when the cleaned name is too short or is the SANTIAGO fallback, or when the geocoder throws.
     * The geocoder call is synchronous and runs on the caller's thread.
     */
    private fun resolveRealStreetName(lat: Double, lon: Double): String {
        if (lat == 0.0 || lon == 0.0) return ""
        // Results are cached per ~11 m grid cell to avoid repeated geocoder lookups
        val gridKey = String.format(Locale.US, "%.4f_%.4f", lat, lon)
        // Example: -33.45678, -70.65432 gives the key "-33.4568_-70.6543", so any nearby point
        // that rounds to the same key reuses the stored name.
        streetNameCache[gridKey]?.let { return it }

        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(lat, lon, 1)
            if (!addresses.isNullOrEmpty()) {
                val rawStreet = addresses[0].thoroughfare
                if (!rawStreet.isNullOrBlank()) {
                    val cleanName = cleanStreetName(rawStreet)
                    // cleanStreetName returns "SANTIAGO" when nothing survives cleaning, so
                    // rejecting that value discards empty results as well as names of two
                    // characters or fewer.
                    if (cleanName.length > 2 && cleanName != "SANTIAGO") {
                        streetNameCache[gridKey] = cleanName
                        return cleanName
                    }
                }
            }
            ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * A non-null cache is returned at once. Otherwise the asset is opened and parsed on the IO
     * dispatcher, and both the stream and the reader are closed by use.
     */
    private suspend fun ensureGtfsLoaded(): List<GtfsRouteAsset> = inMemoryGtfsCache ?: withContext(dispatchers.io) {
        try {
            context.assets.open("gtfs_red_routes.json").use { stream ->
                InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                    val type = object : TypeToken<List<GtfsRouteAsset>>() {}.type
                    // Gson yields null for an empty input; that case is stored as an empty list,
                    // and the file is not read again.
                    val loaded: List<GtfsRouteAsset> = Gson().fromJson(reader, type) ?: emptyList()
                    inMemoryGtfsCache = loaded
                    loaded
                }
            }
        } catch (e: Exception) {
            // Any open or parse failure returns an empty list without caching, so callers get no
            // routes until a later attempt succeeds.
            emptyList()
        }
    }

    /**
     * Keeps the text before the first slash, then removes "esquina", "esq." and "esq" wherever
     * they occur, ignoring case. "esquina" is removed first so that it is not cut down to "uina".
     * Example: "Alameda / Lira" gives "Alameda". A blank result becomes the "SANTIAGO" fallback
     * that callers test for.
     */
    private fun cleanStreetName(raw: String?): String {
        if (raw.isNullOrBlank()) return "SANTIAGO"
        var name = raw
        if (name.contains("/")) {
            name = name.substringBefore("/").trim()
        }
        name = name.replace("esquina", "", ignoreCase = true)
            .replace("esq.", "", ignoreCase = true)
            .replace("esq", "", ignoreCase = true)
            .trim()
        return if (name.isNotBlank()) name else "SANTIAGO"
    }

    /**
     * Matches on substrings of the uppercased text, so "Metro Baquedano" or "Hospital Salvador"
     * counts as a landmark rather than a street.
     */
    private fun isPointOfInterest(text: String): Boolean {
        val t = text.uppercase(Locale.ROOT)
        val poiKeywords = listOf(
            "METRO", "(M)", "ESTACION", "ESTACIÓN", "MALL", "TEMPLO", "IGLESIA", "CATEDRAL",
            "HOSPITAL", "CLINICA", "CLÍNICA", "CONSULTORIO", "SAPU", "PARQUE", "ESTADIO", "MUSEO", "BIBLIOTECA", 
            "UNIVERSIDAD", "INACAP", "DUOC", "COLEGIO", "ESCUELA", "LICEO", "PARADA", "PARADERO", "P-RED", 
            "TERMINAL", "DEPOSITO", "GARAJE", "SHOPPING", "PLAZA DE ARMAS"
        )
        return poiKeywords.any { t.contains(it) }
    }

    /**
     * Derives a street name from a stop name in this order: the text before a corner marker, then
     * the non-landmark side of a slash, then any non-landmark part. If none of these fits, it uses
     * the fallback street.
     */
    private fun extractMainAvenue(stopName: String?, fallbackStreet: String?): String {
        if (stopName.isNullOrBlank()) return cleanStreetName(fallbackStreet)

        // Drops the code prefix before the first hyphen, for example "PA123-Alameda / Lira"
        // becomes "Alameda / Lira".
        val nameWithoutCode = if (stopName.contains("-")) stopName.substringAfter("-").trim() else stopName.trim()

        // For corner names, keeps the text before " esq…" and strips a leading PARADA or PARADERO
        // with an optional number and slash, plus any "(M)" marker.
        if (nameWithoutCode.contains(" esq", ignoreCase = true) || nameWithoutCode.contains(" esquina", ignoreCase = true)) {
            val parts = nameWithoutCode.split(Regex("(?i)\\s+esq.*|\\s+esquina.*"))
            val main = parts[0].replace(Regex("(?i)^PARADA\\s*\\d*/*\\s*|^PARADERO\\s*\\d*/*\\s*"), "").replace("(M)", "").replace("(m)", "").trim()
            if (main.length > 2 && !isPointOfInterest(main)) return cleanStreetName(main)
        }

        // For "A / B" names, the side that is not a landmark wins. Example: "Metro Los Héroes /
        // Alameda" has a landmark first part, so "Alameda" is returned.
        val parts = nameWithoutCode.split("/")
        if (parts.size >= 2) {
            val part0 = parts[0].replace("(M)", "").replace("(m)", "").trim()
            val part1 = parts[1].replace("(M)", "").replace("(m)", "").trim()
            
            val isPart0Poi = isPointOfInterest(part0)
            val isPart1Poi = isPointOfInterest(part1)

            if (isPart0Poi && !isPart1Poi) {
                val clean1 = cleanStreetName(part1)
                if (clean1.length > 2) return clean1
            }

            // When both sides are landmarks, neither branch returns, and control falls through to
            // the loop below.
            if (!isPart0Poi) {
                val clean0 = cleanStreetName(part0)
                if (clean0.length > 2) return clean0
            }
        }

        // This also covers names with no slash, where parts holds the whole name as a single
        // element.
        for (part in parts) {
            val c = cleanStreetName(part)
            if (c.length > 2 && !isPointOfInterest(c)) return c
        }

        return cleanStreetName(fallbackStreet)
    }

    /**
     * Entries without route_id are dropped. Path points missing either coordinate are skipped, and
     * other missing fields take fixed defaults.
     */
    override suspend fun getAvailableServices(): List<RedRoute> {
        val gtfsList = ensureGtfsLoaded()
        return gtfsList.mapNotNull { g ->
            val routeId = g.route_id ?: return@mapNotNull null
            RedRoute(
                routeId = routeId,
                serviceCode = g.service_code ?: "BUS",
                destinationName = g.destination_name ?: "Santiago",
                direction = g.direction ?: "IDA",
                colorHex = g.color_hex ?: "#0288D1",
                pathPoints = g.path_points?.mapNotNull { pt ->
                    if (pt.latitude != null && pt.longitude != null) {
                        RoutePoint(pt.latitude, pt.longitude)
                    } else null
                } ?: emptyList()
            )
        }
    }

    override suspend fun getRouteDetails(routeId: String): RedRoute? {
        val gtfsList = ensureGtfsLoaded()
        // Returns the first entry with a matching route_id, or null when none matches or the asset
        // failed to load.
        val found = gtfsList.find { it.route_id == routeId } ?: return null
        return RedRoute(
            routeId = found.route_id ?: routeId,
            serviceCode = found.service_code ?: "BUS",
            destinationName = found.destination_name ?: "Santiago",
            direction = found.direction ?: "IDA",
            colorHex = found.color_hex ?: "#0288D1",
            pathPoints = found.path_points?.mapNotNull { pt ->
                if (pt.latitude != null && pt.longitude != null) {
                    RoutePoint(pt.latitude, pt.longitude)
                } else null
            } ?: emptyList()
        )
    }

    /**
     * This is a cold flow that emits exactly one list each time it is collected. Stops missing an
     * id or a coordinate are dropped, and the asset order is kept without sorting by
     * sequenceNumber.
     */
    override fun getStopsForRoute(routeId: String): Flow<List<RedStop>> = flow {
        val gtfsList = ensureGtfsLoaded()
        val targetRoute = gtfsList.find { it.route_id == routeId }

        if (targetRoute != null && targetRoute.stops != null) {
            val stops = targetRoute.stops.mapNotNull { s ->
                val id = s.id ?: return@mapNotNull null
                val lat = s.latitude ?: return@mapNotNull null
                val lon = s.longitude ?: return@mapNotNull null
                
                RedStop(
                    id = id,
                    stopCode = s.stop_code ?: "P-RED",
                    stopName = s.stop_name ?: "Paradero RED",
                    streetName = extractMainAvenue(s.stop_name, s.street_name),
                    sequenceNumber = s.sequence_number ?: 0,
                    latitude = lat,
                    longitude = lon
                )
            }
            emit(stops)
        } else {
            emit(emptyList())
        }
    }

    /**
     * This only warms the in-memory route cache and writes nothing.
     */
    override suspend fun seedDefaultSantiagoRedRoutes() {
        ensureGtfsLoaded()
    }

    /**
     * Reads and parses the detour asset on every call without caching it, and returns an empty
     * list on any failure.
     */
    override suspend fun getOfficialDetoursForRoute(serviceCode: String): List<OfficialDetour> = withContext(dispatchers.io) {
        try {
            context.assets.open("gtfs_detours.json").use { stream ->
                InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                    val type = object : TypeToken<List<GtfsDetourAsset>>() {}.type
                    val list: List<GtfsDetourAsset> = Gson().fromJson(reader, type) ?: emptyList()
                    // A detour matches on an equal code, on "ALL", or when the requested code
                    // starts with the detour's code. For example, detour "506" matches service
                    // "506e". A null code becomes the empty prefix, which every code starts with.
                    list.filter { it.service_code == serviceCode || serviceCode.startsWith(it.service_code ?: "") || it.service_code == "ALL" }
                        .mapNotNull { d ->
                            val id = d.id ?: return@mapNotNull null
                            OfficialDetour(
                                id = id,
                                serviceCode = d.service_code ?: serviceCode,
                                direction = d.direction ?: "IDA",
                                title = d.title ?: "⚠️ Desvío Oficial Programado",
                                description = d.description ?: "Desvío de ruta oficial",
                                isAlwaysActive = d.is_always_active ?: true,
                                detourPoints = d.detour_points?.mapNotNull { pt ->
                                    if (pt.latitude != null && pt.longitude != null) {
                                        RoutePoint(pt.latitude, pt.longitude)
                                    } else null
                                } ?: emptyList(),
                                detourColorHex = d.detour_color_hex ?: "#FFAB00",
                                closurePoints = d.closure_points?.mapNotNull { pt ->
                                    if (pt.latitude != null && pt.longitude != null) {
                                        RoutePoint(pt.latitude, pt.longitude)
                                    } else null
                                } ?: emptyList()
                            )
                        }
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * This is a pure computation apart from geocoder lookups, and it is not a suspend function.
     * Every distance uses the haversine helper and every turn test uses bearing differences.
     */
    override fun calculateGuidance(
        currentLat: Double,
        currentLon: Double,
        routeStops: List<RedStop>,
        pathPoints: List<RoutePoint>
    ): NavigationGuidance {
        // With no stops there is nothing to navigate, so a prompt is returned and the other fields
        // keep their defaults.
        if (routeStops.isEmpty()) {
            return NavigationGuidance(
                nextStop = null,
                distanceToNextStopMeters = 0,
                totalStops = 0,
                currentStopIndex = 0,
                maneuverInstruction = "Selecciona tu recorrido RED para iniciar la navegación"
            )
        }

        // The position is snapped to the nearest path vertex by a linear scan, not by projecting
        // onto segments.
        var minPolyDist = Double.MAX_VALUE
        var closestPathIdx = 0

        if (pathPoints.isNotEmpty()) {
            for (i in pathPoints.indices) {
                val pt = pathPoints[i]
                val d = calculateDistanceMeters(currentLat, currentLon, pt.latitude, pt.longitude)
                if (d < minPolyDist) {
                    minPolyDist = d
                    closestPathIdx = i
                }
            }
        } else {
            // With no path the distance is forced to zero, so the position can never be reported
            // as off route.
            minPolyDist = 0.0
        }

        // Example: a nearest vertex 150 m away marks the position as off route and reports 150 m.
        val offRouteThresholdMeters = 120.0
        val isOffRoute = minPolyDist > offRouteThresholdMeters && pathPoints.isNotEmpty()
        val offRouteAmount = minPolyDist.toInt()

        // Index of the path point closest to each stop
        val stopPathIndices = IntArray(routeStops.size)
        // This costs stops × path points distance calls. Without a path every index stays 0.
        if (pathPoints.isNotEmpty()) {
            for (sIdx in routeStops.indices) {
                val stop = routeStops[sIdx]
                var minD = Double.MAX_VALUE
                var bestPIdx = 0
                for (pIdx in pathPoints.indices) {
                    val pt = pathPoints[pIdx]
                    val d = calculateDistanceMeters(stop.latitude, stop.longitude, pt.latitude, pt.longitude)
                    if (d < minD) {
                        minD = d
                        bestPIdx = pIdx
                    }
                }
                stopPathIndices[sIdx] = bestPIdx
            }
        }

        // Picks the first stop, in list order, that has not yet been passed along the path.
        var selectedNextIdx = -1
        if (pathPoints.isNotEmpty()) {
            for (i in routeStops.indices) {
                val stopPIdx = stopPathIndices[i]
                val stop = routeStops[i]
                val distToStop = calculateDistanceMeters(currentLat, currentLon, stop.latitude, stop.longitude)

                // A stop counts as passed only when the snapped vertex is more than one vertex
                // beyond the stop's vertex and the position is over 15 m from the stop. Example: a
                // stop at vertex 10 is passed from vertex 12 at 40 m, but not from vertex 11.
                val isPastStop = closestPathIdx > stopPIdx + 1 && distToStop > 15.0

                if (!isPastStop) {
                    selectedNextIdx = i
                    break
                }
            }
        }

        // If every stop is passed, or there is no path, the straight-line nearest stop is used
        // instead.
        if (selectedNextIdx == -1) {
            var minStopDist = Double.MAX_VALUE
            var closestStopIdx = 0
            for (i in routeStops.indices) {
                val stop = routeStops[i]
                val dist = calculateDistanceMeters(currentLat, currentLon, stop.latitude, stop.longitude)
                if (dist < minStopDist) {
                    minStopDist = dist
                    closestStopIdx = i
                }
            }
            selectedNextIdx = closestStopIdx
        }

        val nextStop: RedStop? = routeStops.getOrNull(selectedNextIdx)
        // Reports a one-based position, so the first stop being next gives 1.
        val currentStopIdx = if (nextStop == null) 0 else selectedNextIdx + 1
        val distToNextStop = if (nextStop != null) {
            calculateDistanceMeters(currentLat, currentLon, nextStop.latitude, nextStop.longitude)
        } else 0.0

        val distToNextStopMeters = distToNextStop.toInt()

        // The rejoin target is the next stop's own location, not a point on the path.
        val rejoinPoint: RoutePoint? = nextStop?.let { RoutePoint(it.latitude, it.longitude) }

        // Assign a street name to every path point, splitting between stops at the first sharp turn
        val polylineStreetNames = Array(pathPoints.size) { "" }
        if (pathPoints.isNotEmpty() && routeStops.isNotEmpty()) {
            val stopStreets = routeStops.map { extractMainAvenue(it.stopName, it.streetName) }

            // Each stop owns the vertices from its own vertex to the next stop's vertex. The first
            // stop starts at vertex 0 and the last runs to the end. Shared boundary vertices are
            // overwritten by the later stop.
            for (s in 0 until routeStops.size) {
                val startPIdx = if (s == 0) 0 else stopPathIndices[s]
                val endPIdx = if (s == routeStops.size - 1) pathPoints.size - 1 else stopPathIndices[s + 1]

                val currentStopStreet = stopStreets[s]
                val nextStopStreet = stopStreets.getOrElse(s + 1) { currentStopStreet }

                // When consecutive stops name different streets, the change goes at the first bend
                // of 45° or more, measured from 3 vertices back to 4 ahead.
                if (!currentStopStreet.equals(nextStopStreet, ignoreCase = true) && nextStopStreet.isNotBlank()) {
                    var splitTurnIdx = -1

                    for (k in startPIdx until minOf(endPIdx, pathPoints.size - 4)) {
                        val pBack = pathPoints[maxOf(0, k - 3)]
                        val pCurr = pathPoints[k]
                        val pForward = pathPoints[minOf(pathPoints.size - 1, k + 4)]

                        val b1 = calculateBearing(pBack.latitude, pBack.longitude, pCurr.latitude, pCurr.longitude)
                        val b2 = calculateBearing(pCurr.latitude, pCurr.longitude, pForward.latitude, pForward.longitude)

                        var diffAngle = b2 - b1
                        // Wraps the difference into -180..180; for example, 350° to 10° gives
                        // -340, which wraps to 20.
                        while (diffAngle > 180) diffAngle -= 360f
                        while (diffAngle < -180) diffAngle += 360f

                        if (abs(diffAngle) >= 45.0) {
                            splitTurnIdx = k
                            break
                        }
                    }

                    // With no sharp bend the segment is halved; for example, vertices 10 to 30
                    // split at 20.
                    val splitIdx = if (splitTurnIdx != -1) splitTurnIdx else (startPIdx + endPIdx) / 2

                    for (k in startPIdx..minOf(splitIdx, pathPoints.size - 1)) {
                        polylineStreetNames[k] = currentStopStreet
                    }
                    // When the split lands at or past the segment end, this range is empty and
                    // only the current street is written.
                    for (k in (splitIdx + 1)..minOf(endPIdx, pathPoints.size - 1)) {
                        polylineStreetNames[k] = nextStopStreet
                    }
                } else {
                    for (k in startPIdx..minOf(endPIdx, pathPoints.size - 1)) {
                        polylineStreetNames[k] = currentStopStreet
                    }
                }
            }
        }

        // Takes the label of the snapped vertex; it is blank when there is no path.
        val polylineStreet = polylineStreetNames.getOrElse(closestPathIdx) { "" }
        val snappedPt = pathPoints.getOrNull(closestPathIdx)

        val realCurrentStreet = if (snappedPt != null) {
            resolveRealStreetName(snappedPt.latitude, snappedPt.longitude)
        } else {
            resolveRealStreetName(currentLat, currentLon)
        }

        // Priority order: the polyline label, then the geocoded street at the snapped point, then
        // a name derived from the last passed stop or the next stop.
        val currentStreet = if (polylineStreet.isNotBlank() && polylineStreet.length > 2 && polylineStreet != "SANTIAGO") {
            polylineStreet
        } else if (realCurrentStreet.isNotBlank()) {
            realCurrentStreet
        } else {
            val lastPassedStop = if (selectedNextIdx > 0) routeStops.getOrNull(selectedNextIdx - 1) else null
            extractMainAvenue(lastPassedStop?.stopName ?: nextStop?.stopName, lastPassedStop?.streetName ?: nextStop?.streetName)
        }

        // If no turn is found, the guidance stays straight, the turn distance equals the distance
        // to the next stop, and the turn coordinates stay at zero.
        var maneuver = ManeuverType.STRAIGHT
        var nextTurnDist = distToNextStopMeters
        var nextTurnStreet = currentStreet
        var turnLat = 0.0
        var turnLon = 0.0

        // Look ahead along the path for the next turn
        if (pathPoints.size > closestPathIdx + 4) {
            // Distance is summed segment by segment from the snapped vertex, so it measures path
            // length rather than straight-line distance.
            var accumulatedDist = 0.0
            // Looks at most 30 vertices ahead and stops 4 before the end of the path; farther
            // indices are clamped to the last vertex.
            for (i in closestPathIdx until minOf(closestPathIdx + 30, pathPoints.size - 4)) {
                val pCurr = pathPoints[i]
                val pNext = pathPoints[i + 1]
                val d = calculateDistanceMeters(pCurr.latitude, pCurr.longitude, pNext.latitude, pNext.longitude)
                accumulatedDist += d

                val pBack = pathPoints[maxOf(0, i - 3)]
                val pForward = pathPoints[minOf(pathPoints.size - 1, i + 4)]
                val b1 = calculateBearing(pBack.latitude, pBack.longitude, pCurr.latitude, pCurr.longitude)
                val b2 = calculateBearing(pCurr.latitude, pCurr.longitude, pForward.latitude, pForward.longitude)

                var diffAngle = b2 - b1
                while (diffAngle > 180) diffAngle -= 360f
                while (diffAngle < -180) diffAngle += 360f

                val futurePtAfterTurn = pathPoints[minOf(pathPoints.size - 1, i + 6)]
                // A geocoder lookup runs for each scanned vertex, and the grid cache limits
                // repeated lookups.
                var realFutureStreet = resolveRealStreetName(futurePtAfterTurn.latitude, futurePtAfterTurn.longitude)

                // If the geocoder gives nothing new, the polyline label 6 vertices ahead is tried
                // next. After that comes the street of the first stop whose vertex lies more than
                // 2 past i, and then the current street.
                if (realFutureStreet.isBlank() || realFutureStreet.equals(currentStreet, ignoreCase = true)) {
                    val polyFutureStreet = polylineStreetNames.getOrElse(minOf(pathPoints.size - 1, i + 6)) { "" }
                    if (polyFutureStreet.isNotBlank() && !polyFutureStreet.equals(currentStreet, ignoreCase = true)) {
                        realFutureStreet = polyFutureStreet
                    } else {
                        val nextStopInFuture = routeStops.find { stop ->
                            val stopIdx = routeStops.indexOf(stop)
                            val stopPIdx = if (stopIdx in stopPathIndices.indices) stopPathIndices[stopIdx] else -1
                            stopPIdx > i + 2
                        }
                        realFutureStreet = nextStopInFuture?.let { extractMainAvenue(it.stopName, it.streetName) } ?: currentStreet
                    }
                }

                // A lower angle suffices when the path changes street
                val threshold = if (!realFutureStreet.equals(currentStreet, ignoreCase = true)) 50.0 else 68.0

                // A turn must fall 20 to 450 m ahead. Example: a 72° bend on the same street
                // (threshold 68°) 130 m ahead gives TURN_RIGHT at 130 m.
                if (abs(diffAngle) >= threshold && accumulatedDist in 20.0..450.0) {
                    nextTurnDist = maxOf(20, accumulatedDist.toInt())
                    nextTurnStreet = realFutureStreet

                    // Beyond ±58° is a full turn. A slight turn is only possible under the 50°
                    // street-change threshold, for bends between 50° and 58°; with the 68°
                    // threshold every match is a full turn.
                    if (diffAngle > 58.0) {
                        maneuver = ManeuverType.TURN_RIGHT
                    } else if (diffAngle < -58.0) {
                        maneuver = ManeuverType.TURN_LEFT
                    } else if (diffAngle.toDouble() in threshold..58.0) {
                        maneuver = ManeuverType.SLIGHT_RIGHT
                    } else if (diffAngle.toDouble() in -58.0..-threshold) {
                        maneuver = ManeuverType.SLIGHT_LEFT
                    }

                    // The turn marker sits 3 vertices past i, near the middle of the bearing
                    // window.
                    val turnVertexPt = pathPoints[minOf(pathPoints.size - 1, i + 3)]
                    turnLat = turnVertexPt.latitude
                    turnLon = turnVertexPt.longitude
                    break
                }
            }
        }

        // Being off route overrides any turn found, but the turn street and turn distance are
        // still returned.
        if (isOffRoute) {
            maneuver = ManeuverType.OFF_ROUTE
        }

        val instructionText = if (isOffRoute) {
            "⚠️ Desviado ${offRouteAmount}m de la ruta. Reincorpórate al trazado"
        } else {
            when (maneuver) {
                ManeuverType.TURN_RIGHT -> "En $nextTurnDist m, gira a la derecha por $nextTurnStreet"
                ManeuverType.TURN_LEFT -> "En $nextTurnDist m, gira a la izquierda por $nextTurnStreet"
                ManeuverType.SLIGHT_RIGHT -> "En $nextTurnDist m, mantente a la derecha por $nextTurnStreet"
                ManeuverType.SLIGHT_LEFT -> "En $nextTurnDist m, mantente a la izquierda por $nextTurnStreet"
                else -> "Continúa directo por $currentStreet"
            }
        }

        // Rejoin text exists only when off route and names the next stop's code.
        val rejoinInstructionText = if (isOffRoute) {
            "Indicación de Retorno: Avance ${offRouteAmount}m hacia $currentStreet (${nextStop?.stopCode}) para retomar recorrido"
        } else ""

        return NavigationGuidance(
            nextStop = nextStop,
            distanceToNextStopMeters = distToNextStopMeters,
            totalStops = routeStops.size,
            currentStopIndex = currentStopIdx,
            maneuverInstruction = instructionText,
            isOffRoute = isOffRoute,
            offRouteDistanceMeters = offRouteAmount,
            rejoinInstruction = rejoinInstructionText,
            rejoinPoint = rejoinPoint,
            maneuverType = maneuver,
            currentStreetName = currentStreet,
            turnStreetName = nextTurnStreet,
            distanceToTurnMeters = nextTurnDist,
            snappedLatitude = if (snappedPt != null) snappedPt.latitude else currentLat,
            snappedLongitude = if (snappedPt != null) snappedPt.longitude else currentLon,
            turnLatitude = turnLat,
            turnLongitude = turnLon
        )
    }

    /**
     * Returns the initial great-circle bearing in degrees, clockwise from north in 0..360; due
     * east along the equator gives 90.
     */
    private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val deltaLon = Math.toRadians(lon2 - lon1)
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val y = sin(deltaLon) * cos(lat2Rad)
        val x = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(deltaLon)
        val brng = Math.atan2(y, x)
        return ((Math.toDegrees(brng) + 360) % 360).toFloat()
    }

    /**
     * Haversine on a sphere of mean Earth radius; 0.001° of latitude comes to about 111 m.
     */
    private fun calculateDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * Math.atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }
}
