package cl.belmevio.authentication.domain.model

/**
 * Outcome of an authentication call: the data on success, or a user-facing message on failure.
 */
sealed class AuthResult<out T> {
    data class Success<out T>(val data: T) : AuthResult<T>()
    data class Error(val message: String) : AuthResult<Nothing>()
}
