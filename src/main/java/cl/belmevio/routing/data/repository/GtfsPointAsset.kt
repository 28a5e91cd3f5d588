/*
 * One latitude and longitude pair from JSON, either of which may be null.
 */
package cl.belmevio.routing.data.repository

import com.google.gson.annotations.SerializedName

internal data class GtfsPointAsset(
    @SerializedName("latitude") val latitude: Double?,
    @SerializedName("longitude") val longitude: Double?
)
