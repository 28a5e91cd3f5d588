package cl.belmevio.incidents.domain.repository

import cl.belmevio.incidents.domain.model.RoadIncident
import kotlinx.coroutines.flow.StateFlow

/**
 * Contrato de dominio para interactuar con incidentes comunitarios viales.
 */
interface IncidentRepository {
    /**
     * Busca incidentes activos cercanos a una coordenada.
     */
    suspend fun fetchActiveIncidentsNear(latitude: Double, longitude: Double): List<RoadIncident>

    /**
     * Reporta un nuevo incidente comunitario (Tráfico, Accidente, Policía).
     */
    suspend fun reportIncident(incident: RoadIncident): Boolean

    /**
     * StateFlow para observar los incidentes activos.
     */
    fun getActiveIncidents(): StateFlow<List<RoadIncident>>
}
