/*
 * Holds one route as Gson reads it from JSON, with its path points and stops nested as lists.
 */
package cl.belmevio.routing.data.repository

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson leaves a property null when its JSON key is missing.
 */
internal data class GtfsRouteAsset(
    @SerializedName("route_id") val route_id: String?,
    @SerializedName("service_code") val service_code: String?,
    @SerializedName("destination_name") val destination_name: String?,
    @SerializedName("direction") val direction: String?,
    @SerializedName("color_hex") val color_hex: String?,
    @SerializedName("path_points") val path_points: List<GtfsPointAsset>?,
    @SerializedName("stops") val stops: List<GtfsStopAsset>?
)
