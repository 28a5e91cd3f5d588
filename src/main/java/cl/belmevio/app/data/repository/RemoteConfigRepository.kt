/*
 * Fetches the remote configuration on the IO dispatcher. A non-success response, a null parse
 * result, an I/O error or a JSON parse error each become the default RemoteConfig.
 */
package cl.belmevio.app.data.repository

import android.content.Context
import cl.belmevio.core.concurrent.DispatcherProvider
import cl.belmevio.core.network.BackendClient
import com.google.gson.JsonParseException
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext

@Singleton
class RemoteConfigRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dispatchers: DispatcherProvider
) {

    /**
     * GET /config. Falls back to a config that blocks nothing when the backend can't be reached
     * or answers badly.
     */
    suspend fun fetchRemoteConfig(): RemoteConfig = withContext(dispatchers.io) {
        try {
            val response = BackendClient.get("/config")
            if (response.isSuccessful) {
                // Gson returns null for an empty body, which also yields the defaults.
                BackendClient.gson.fromJson(response.body, RemoteConfig::class.java) ?: RemoteConfig()
            } else {
                RemoteConfig()
            }
        } catch (e: IOException) {
            // Only IOException and JsonParseException are caught; any other exception reaches the
            // caller.
            RemoteConfig()
        } catch (e: JsonParseException) {
            RemoteConfig()
        }
    }
}
