/*
 * Holds one stop as Gson reads it from JSON, including its sequence number and coordinates.
 */
package cl.belmevio.routing.data.repository

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves missing keys null, so callers must check each field, the coordinates included,
 * before using it.
 */
internal data class GtfsStopAsset(
    @SerializedName("id") val id: String?,
    @SerializedName("stop_code") val stop_code: String?,
    @SerializedName("stop_name") val stop_name: String?,
    @SerializedName("street_name") val street_name: String?,
    @SerializedName("sequence_number") val sequence_number: Int?,
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?
)
