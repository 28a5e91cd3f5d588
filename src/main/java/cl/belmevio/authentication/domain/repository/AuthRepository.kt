/*
 * Defines the authentication and profile contract: two StateFlows expose the current profile and
 * signed-in state, while the suspend operations report each outcome through AuthResult.
 */
package cl.belmevio.authentication.domain.repository

import cl.belmevio.authentication.domain.model.AuthResult
import cl.belmevio.authentication.domain.model.UserProfile
import kotlinx.coroutines.flow.StateFlow

interface AuthRepository {
    val currentUserProfile: StateFlow<UserProfile?>
    val isAuthenticated: StateFlow<Boolean>

    suspend fun signIn(email: String, password: String): AuthResult<UserProfile>
    suspend fun signUp(email: String, password: String, fullName: String): AuthResult<UserProfile>
    suspend fun signOut()
    /**
     * Unlike signIn and signUp, these three calls may succeed with a null profile.
     */
    suspend fun fetchProfile(): AuthResult<UserProfile?>
    suspend fun updateProfile(profile: UserProfile): AuthResult<UserProfile?>
    /**
     * Targets a user by email instead of the current profile.
     */
    suspend fun updateUserMembership(targetEmail: String, membershipType: String, role: String): AuthResult<UserProfile?>
}
