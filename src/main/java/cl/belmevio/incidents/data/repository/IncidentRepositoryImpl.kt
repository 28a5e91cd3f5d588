/*
 * Fetches road incidents near a position from the backend on the IO dispatcher, keeps the last
 * good list in a StateFlow, and posts new reports. fetchActiveIncidentsNear writes that cached
 * list and then returns it, so its callers and collectors of getActiveIncidents see the same list.
 * reportIncident never touches the cache, so a reported incident appears only after the next
 * successful fetch.
 */
package cl.belmevio.incidents.data.repository

import cl.belmevio.core.concurrent.DispatcherProvider
import cl.belmevio.core.network.BackendClient
import cl.belmevio.incidents.domain.model.RoadIncident
import cl.belmevio.incidents.domain.repository.IncidentRepository
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Community incidents from the backend. A failed fetch keeps the last list.
 */
@Singleton
class IncidentRepositoryImpl @Inject constructor(
    private val dispatchers: DispatcherProvider
) : IncidentRepository {

    /**
     * Starts empty, so until the first successful fetch both the returned list and the flow are
     * empty.
     */
    private val activeIncidents = MutableStateFlow<List<RoadIncident>>(emptyList())

    override suspend fun fetchActiveIncidentsNear(latitude: Double, longitude: Double): List<RoadIncident> =
        withContext(dispatchers.io) {
            // A non-2xx status, an IOException, a JSON parse error or a null parse result all
            // leave the cache unchanged. Only a parsed list replaces it, even an empty one.
            try {
                val response = BackendClient.get("/incidents?latitude=$latitude&longitude=$longitude")
                if (response.isSuccessful) {
                    val type = object : TypeToken<List<RoadIncident>>() {}.type
                    BackendClient.gson.fromJson<List<RoadIncident>>(response.body, type)?.let {
                        activeIncidents.value = it
                    }
                }
            } catch (e: IOException) {
                // Keep the last known list
            } catch (e: JsonParseException) {
                // Keep the last known list
            }
            activeIncidents.value
        }

    override suspend fun reportIncident(incident: RoadIncident): Boolean = withContext(dispatchers.io) {
        try {
            // Returns false on a non-2xx status or an IOException; the reply body is ignored.
            BackendClient.post("/incidents", incident).isSuccessful
        } catch (e: IOException) {
            false
        }
    }

    override fun getActiveIncidents(): StateFlow<List<RoadIncident>> = activeIncidents.asStateFlow()
}
