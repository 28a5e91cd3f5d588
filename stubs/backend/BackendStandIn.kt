// A stand-in written for this project for the app's backend, which can't be had here.
// It serves, in memory, only the calls the app's repositories make, with the models' JSON names.
package cl.belmevio.stubs.backend

import cl.belmevio.app.data.repository.RemoteConfig
import cl.belmevio.authentication.domain.model.UserProfile
import cl.belmevio.incidents.domain.model.RoadIncident
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Bound to 127.0.0.1 only. Requests are handled one at a time on the server's own thread, so the
 * in-memory state needs no locking.
 */
class BackendStandIn private constructor(private val server: HttpServer) {

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val gson = Gson()
    private var config = RemoteConfig()
    private val profiles = mutableMapOf<String, UserProfile>()
    private val passwords = mutableMapOf<String, String>() // by profile id
    private val incidents = mutableListOf<RoadIncident>()

    /** Body of POST /auth/signup and /auth/signin. */
    private class Credentials(
        val email: String? = null,
        val password: String? = null,
        @SerializedName("full_name") val fullName: String? = null
    )

    /** Body of PUT /admin/membership. */
    private class MembershipChange(
        val email: String? = null,
        @SerializedName("membership_type") val membershipType: String? = null,
        val role: String? = null
    )

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val (status, answer) = try {
            route(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, body)
        } catch (e: JsonParseException) {
            error(400, "Solicitud inválida")
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: String?, body: String): Pair<Int, Any> {
        val profileId = path.removePrefix("/profiles/").takeIf { it != path && it.isNotEmpty() }
        return when {
            path == "/config" && method == "GET" -> 200 to config
            path == "/config" && method == "PUT" ->
                parse(body, RemoteConfig::class.java)?.let { config = it; 200 to it } ?: invalid()
            path == "/auth/signup" && method == "POST" -> signUp(body)
            path == "/auth/signin" && method == "POST" -> signIn(body)
            profileId != null && method == "GET" ->
                profiles[profileId]?.let { 200 to it } ?: error(404, "Perfil no encontrado")
            profileId != null && method == "PUT" -> updateProfile(profileId, body)
            path == "/admin/membership" && method == "PUT" -> updateMembership(body)
            path == "/incidents" && method == "GET" -> incidentsNear(query)
            path == "/incidents" && method == "POST" -> addIncident(body)
            else -> error(404, "No encontrado")
        }
    }

    private fun signUp(body: String): Pair<Int, Any> {
        val request = parse(body, Credentials::class.java) ?: return invalid()
        val email = request.email?.trim().orEmpty()
        val password = request.password.orEmpty()
        val fullName = request.fullName?.trim().orEmpty()
        if (email.isEmpty() || password.isEmpty() || fullName.isEmpty()) {
            return error(400, "Completa todos los campos")
        }
        if (profileByEmail(email) != null) {
            return error(409, "El correo ya está registrado")
        }
        val profile = UserProfile(
            id = UUID.randomUUID().toString(),
            email = email,
            fullName = fullName,
            createdAt = Instant.now().toString()
        )
        profiles[profile.id] = profile
        passwords[profile.id] = password
        return 201 to profile
    }

    private fun signIn(body: String): Pair<Int, Any> {
        val request = parse(body, Credentials::class.java) ?: return invalid()
        val email = request.email?.trim().orEmpty()
        val password = request.password.orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            return error(400, "Completa todos los campos")
        }
        val profile = profileByEmail(email)
        if (profile == null || passwords[profile.id] != password) {
            return error(401, "Correo o contraseña incorrectos")
        }
        return 200 to profile
    }

    /** The id, email (the sign-in name) and creation date stay as stored. */
    private fun updateProfile(id: String, body: String): Pair<Int, Any> {
        val stored = profiles[id] ?: return error(404, "Perfil no encontrado")
        val update = parse(body, UserProfile::class.java) ?: return invalid()
        val profile = update.copy(id = id, email = stored.email, createdAt = stored.createdAt)
        profiles[id] = profile
        return 200 to profile
    }

    /** Sets the membership and role of the profile registered under the given email. */
    private fun updateMembership(body: String): Pair<Int, Any> {
        val request = parse(body, MembershipChange::class.java) ?: return invalid()
        val email = request.email?.trim().orEmpty()
        val membershipType = request.membershipType ?: return invalid()
        val role = request.role ?: return invalid()
        val stored = profileByEmail(email) ?: return error(404, "Perfil no encontrado")
        val profile = stored.copy(membershipType = membershipType, role = role)
        profiles[profile.id] = profile
        return 200 to profile
    }

    private fun incidentsNear(query: String?): Pair<Int, Any> {
        val params = query.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val latitude = params["latitude"]?.toDoubleOrNull()
        val longitude = params["longitude"]?.toDoubleOrNull()
        if (latitude == null || longitude == null) return error(400, "Faltan latitude y longitude")
        return 200 to incidents.filter {
            distanceMeters(latitude, longitude, it.latitude, it.longitude) <= NEARBY_RADIUS_METERS
        }
    }

    private fun addIncident(body: String): Pair<Int, Any> {
        val incident = parse(body, RoadIncident::class.java) ?: return invalid()
        val stored = incident.copy(id = UUID.randomUUID().toString(), createdAt = Instant.now().toString())
        incidents += stored
        return 201 to stored
    }

    /** Emails are the sign-in names and match without regard to case. */
    private fun profileByEmail(email: String): UserProfile? =
        profiles.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun <T> parse(body: String, type: Class<T>): T? = gson.fromJson(body, type)

    private fun invalid(): Pair<Int, Any> = error(400, "Solicitud inválida")

    private fun error(status: Int, message: String): Pair<Int, Any> = status to mapOf("error" to message)

    /** Haversine distance. */
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return EARTH_RADIUS_METERS * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        private const val EARTH_RADIUS_METERS = 6_371_000.0
        private const val NEARBY_RADIUS_METERS = 5_000.0

        /** Starts on [port], or on a free port when it is 0. */
        fun start(port: Int = 0): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val standIn = BackendStandIn(server)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }
    }
}
