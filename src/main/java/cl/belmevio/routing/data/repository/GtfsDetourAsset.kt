/*
 * Holds one detour record as Gson maps it from the JSON keys named in the annotations. Every field
 * is nullable, so callers must handle absent keys.
 */
package cl.belmevio.routing.data.repository

import com.google.gson.annotations.SerializedName

/**
 * Both point lists hold GtfsPointAsset coordinates.
 */
internal data class GtfsDetourAsset(
    @SerializedName("id") val id: String?,
    @SerializedName("service_code") val service_code: String?,
    @SerializedName("direction") val direction: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("is_always_active") val is_always_active: Boolean?,
    @SerializedName("detour_color_hex") val detour_color_hex: String?,
    @SerializedName("detour_points") val detour_points: List<GtfsPointAsset>?,
    @SerializedName("closure_points") val closure_points: List<GtfsPointAsset>?
)
