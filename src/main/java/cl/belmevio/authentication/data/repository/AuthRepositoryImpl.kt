/*
 * Sends sign-in, sign-up, profile and membership calls to BackendClient and turns each answer into
 * an AuthResult, while holding who is signed in as two StateFlows. Every method that talks to the
 * backend goes through request, which runs the blocking call on dispatchers.io, turns a failed
 * status into the server's error text, parses the body as a UserProfile and then decides whether
 * to publish it. The flows change only through setProfile, and signOut is the one method that
 * makes no network call.
 */
package cl.belmevio.authentication.data.repository

import cl.belmevio.authentication.domain.model.AuthResult
import cl.belmevio.authentication.domain.model.UserProfile
import cl.belmevio.authentication.domain.repository.AuthRepository
import cl.belmevio.core.concurrent.DispatcherProvider
import cl.belmevio.core.network.BackendClient
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Signs in against the backend and keeps the signed-in profile in memory only; there are no
 * tokens, so signing out just forgets the profile.
 */
@Singleton
class AuthRepositoryImpl @Inject constructor(
    private val dispatchers: DispatcherProvider
) : AuthRepository {

    /**
     * Holds the signed-in profile, where null means nobody is signed in; fetchProfile reads its id
     * to know which profile to load.
     */
    private val _currentUserProfile = MutableStateFlow<UserProfile?>(null)
    override val currentUserProfile: StateFlow<UserProfile?> = _currentUserProfile.asStateFlow()

    /**
     * Holds a plain Boolean for observers and stays equal to whether _currentUserProfile is
     * non-null.
     */
    private val _isAuthenticated = MutableStateFlow(false)
    override val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    /**
     * With signingIn = true, a successful answer replaces whatever profile was stored, even one
     * for a different user.
     */
    override suspend fun signIn(email: String, password: String): AuthResult<UserProfile> =
        request(signingIn = true) {
            BackendClient.post("/auth/signin", mapOf("email" to email, "password" to password))
        }

    /**
     * Sign-up also counts as signing in, so on success the new account becomes the current profile
     * and isAuthenticated turns true.
     */
    override suspend fun signUp(email: String, password: String, fullName: String): AuthResult<UserProfile> =
        request(signingIn = true) {
            BackendClient.post(
                "/auth/signup",
                mapOf("email" to email, "password" to password, "full_name" to fullName)
            )
        }

    /**
     * Clears the state locally only. After this, a pending fetch or update that returns is not
     * published, because a null id never equals the returned profile's id.
     */
    override suspend fun signOut() {
        setProfile(null)
    }

    override suspend fun fetchProfile(): AuthResult<UserProfile?> {
        // When nobody is signed in, this returns Success(null) without a request. The narrower
        // AuthResult<UserProfile> from request fits the UserProfile? result because T is declared
        // out.
        val id = _currentUserProfile.value?.id ?: return AuthResult.Success(null)
        return request(signingIn = false) { BackendClient.get("/profiles/$id") }
    }

    /**
     * The returned profile replaces the stored one only if profile.id is the signed-in user's id.
     * Any other id still returns Success but leaves the flows unchanged.
     */
    override suspend fun updateProfile(profile: UserProfile): AuthResult<UserProfile?> =
        request(signingIn = false) { BackendClient.put("/profiles/${profile.id}", profile) }

    /** Sets the membership and role of the profile registered under [targetEmail]. */
    override suspend fun updateUserMembership(
        targetEmail: String,
        membershipType: String,
        role: String
    ): AuthResult<UserProfile?> = request(signingIn = false) {
        // The answer is the target's profile, so the stored profile changes only when targetEmail
        // belongs to the signed-in user.
        BackendClient.put(
            "/admin/membership",
            mapOf("email" to targetEmail, "membership_type" to membershipType, "role" to role)
        )
    }

    /**
     * Runs one call that answers with a profile. A sign-in publishes the profile; other calls only
     * refresh it while that same user is still signed in, so a late answer can't undo a sign-out.
     */
    private suspend fun request(
        signingIn: Boolean,
        call: () -> BackendClient.Response
    ): AuthResult<UserProfile> = withContext(dispatchers.io) {
        try {
            // call() is a plain blocking function and runs on the dispatcher chosen by withContext
            // above.
            val response = call()
            // The status check comes before parsing, so an error body is never read as a profile.
            if (!response.isSuccessful) {
                return@withContext AuthResult.Error(errorMessage(response))
            }
            // If Gson maps the body to null, the result is the same error as an unparseable body
            // rather than a Success with no data.
            val profile = BackendClient.gson.fromJson(response.body, UserProfile::class.java)
                ?: return@withContext AuthResult.Error("Respuesta inválida del servidor")
            // Example: signed in as id "a", a membership call that returns profile "b" leaves the
            // state alone, while a fetch that returns "a" publishes it again.
            if (signingIn || _currentUserProfile.value?.id == profile.id) {
                setProfile(profile)
            }
            AuthResult.Success(profile)
        } catch (e: IOException) {
            AuthResult.Error("No se pudo conectar con el servidor")
        } catch (e: JsonParseException) {
            AuthResult.Error("Respuesta inválida del servidor")
        }
    }

    /** The server's {"error": "..."} message when it sends one. */
    private fun errorMessage(response: BackendClient.Response): String {
        // Any RuntimeException here, for example a body that is not JSON or an "error" field that
        // is not a string, gives null so the fallback text is used.
        val message = try {
            BackendClient.gson.fromJson(response.body, JsonObject::class.java)?.get("error")?.asString
        } catch (e: RuntimeException) {
            null
        }
        // Example: status 500 with an HTML body gives "Error del servidor (500)".
        return message ?: "Error del servidor (${response.status})"
    }

    /**
     * This is the only place either flow is written, which keeps the two in step.
     */
    private fun setProfile(profile: UserProfile?) {
        _currentUserProfile.value = profile
        _isAuthenticated.value = profile != null
    }
}
