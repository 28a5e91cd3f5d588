/*
 * Enumerates the incident kinds users can report, each with a Spanish label and an emoji for
 * display; Gson uses each SerializedName value as that constant's JSON string.
 */
package cl.belmevio.incidents.domain.model

import com.google.gson.annotations.SerializedName

/**
 * Tipos de incidentes viales comunicados por la comunidad.
 */
enum class IncidentType(val displayName: String, val iconEmoji: String) {
    /**
     * Every SerializedName here equals its constant name, so renaming a constant alone keeps the
     * JSON value unchanged.
     */
    @SerializedName("TRAFFIC")
    TRAFFIC("Tráfico Lento", "🚘"),
    
    @SerializedName("POLICE")
    POLICE("Policía / Control", "👮"),
    
    @SerializedName("ACCIDENT")
    ACCIDENT("Accidente", "💥"),
    
    @SerializedName("HAZARD")
    HAZARD("Peligro en Vía", "⚠️"),
    
    @SerializedName("ROAD_CLOSED")
    ROAD_CLOSED("Carretera Cortada", "🚧"),
    
    @SerializedName("LANE_BLOCKED")
    LANE_BLOCKED("Carril Bloqueado", "🛢️"),
    
    @SerializedName("WEATHER")
    WEATHER("Mal Tiempo", "🌧️"),
    
    @SerializedName("FISCALIZACION")
    FISCALIZACION("Fiscalización RED", "🛑")
}
