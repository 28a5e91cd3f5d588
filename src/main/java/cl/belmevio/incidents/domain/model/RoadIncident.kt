package cl.belmevio.incidents.domain.model

import com.google.gson.annotations.SerializedName

/**
 * Representa un reporte de incidente vial comunitario.
 */
data class RoadIncident(
    @SerializedName("id") val id: String = "",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("user_name") val userName: String = "Conductor Red",
    @SerializedName("incident_type") val incidentType: IncidentType = IncidentType.HAZARD,
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("latitude") val latitude: Double = 0.0,
    @SerializedName("longitude") val longitude: Double = 0.0,
    @SerializedName("created_at") val createdAt: String? = null
)
