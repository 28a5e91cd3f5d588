/*
 * Searches places in Santiago by merging a fixed list of ten landmarks with geocoding results from
 * OpenStreetMap's Nominatim service. A query is matched against the landmarks first, then sent
 * over HTTP, and the JSON reply is turned into results that are appended unless their title is
 * already present. Any exception from the request or the parsing is swallowed, so the caller still
 * gets the local matches. A blank query returns the whole preset list without any request.
 */
package cl.belmevio.search.data.repository

import cl.belmevio.search.domain.model.SearchResult
import cl.belmevio.search.domain.repository.SearchRepository
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class SearchRepositoryImpl @Inject constructor() : SearchRepository {
    private val presetLandmarks = listOf(
        SearchResult("1", "Costanera Center", "Av. Andrés Bello 2425, Providencia", -33.4178, -70.6067, "Mall / Comercio"),
        SearchResult("2", "Plaza de Armas", "Centro Histórico, Santiago Centro", -33.4378, -70.6505, "Punto Histórico"),
        SearchResult("3", "Aeropuerto Pudahuel (SCL)", "Nuevo Pudahuel, Pudahuel", -33.3930, -70.7858, "Aeropuerto"),
        SearchResult("4", "Estación Central", "Av. Libertador Bernardo O'Higgins 3170", -33.4517, -70.6788, "Terminal / Transporte"),
        SearchResult("5", "Parque Arauco", "Av. Presidente Kennedy 5413, Las Condes", -33.4018, -70.5772, "Mall / Comercio"),
        SearchResult("6", "Movistar Arena / Parque O'Higgins", "Tupper 1491, Santiago", -33.4632, -70.6610, "Entretenimiento"),
        SearchResult("7", "Metro Escuela Militar", "Av. Apoquindo, Las Condes", -33.4190, -70.5822, "Estación Metro"),
        SearchResult("8", "Mall Plaza Vespucio", "Av. Vicuña Mackenna 7110, La Florida", -33.5186, -70.5982, "Mall / Comercio"),
        SearchResult("9", "Plaza Baquedano / Italia", "Providencia / Santiago", -33.4369, -70.6346, "Plaza Utama"),
        SearchResult("10", "Terminal Alameda", "Av. Libertador Bernardo O'Higgins 3750, Estación Central", -33.4533, -70.6865, "Terminal Buses")
    )

    override fun getPresetSantiagoLandmarks(): List<SearchResult> = presetLandmarks

    override suspend fun searchAddresses(query: String): List<SearchResult> {
        // The IO dispatcher is used because HttpURLConnection blocks the calling thread.
        return withContext(Dispatchers.IO) {
            val q = query.trim()
            if (q.isEmpty()) return@withContext presetLandmarks

            // 1. Filtrar locales inmediatamente
            val localMatches = presetLandmarks.filter {
                // This is a case-insensitive substring match on title or address, so "plaza"
                // matches Plaza de Armas, Mall Plaza Vespucio and Plaza Baquedano.
                it.title.contains(q, ignoreCase = true) || it.address.contains(q, ignoreCase = true)
            }.toMutableList()

            // 2. Consultar geocodificación de Nominatim (OpenStreetMap)
            try {
                // The city and country are appended before encoding so that an address like
                // "Providencia 1000" is geocoded within Santiago.
                val encodedQuery = URLEncoder.encode("$q, Santiago, Chile", "UTF-8")
                // The viewbox, with bounded=1, limits hits to longitudes -70.95 to -70.40 and
                // latitudes -33.70 to -33.20, and limit=8 caps the reply at eight entries.
                val urlString = "https://nominatim.openstreetmap.org/search?q=$encodedQuery&format=json&addressdetails=1&limit=8&viewbox=-70.95,-33.70,-70.40,-33.20&bounded=1"
                
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Each timeout is 4000 ms; exceeding either throws, which the catch below turns
                // into a local-only result.
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.setRequestProperty("User-Agent", "BelmeVioAndroidApp/1.0")
                
                // Only HTTP 200 is parsed; any other status leaves the local matches as the
                // result.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
                    val remoteResults = Gson().fromJson(responseStr, JsonArray::class.java)
                    
                    val parsed = mutableListOf<SearchResult>()
                    if (remoteResults != null) {
                        for (i in 0 until remoteResults.size()) {
                            val obj = remoteResults[i].asJsonObject
                            // When place_id is missing, the current time in milliseconds becomes
                            // the id.
                            val placeId = if (obj.has("place_id")) obj.get("place_id").asString else System.currentTimeMillis().toString()
                            val displayName = if (obj.has("display_name")) obj.get("display_name").asString else "Santiago"
                            val lat = if (obj.has("lat")) obj.get("lat").asString.toDoubleOrNull() ?: 0.0 else 0.0
                            val lon = if (obj.has("lon")) obj.get("lon").asString.toDoubleOrNull() ?: 0.0 else 0.0
                            
                            // Título: primera parte del nombre; dirección: las tres siguientes
                            val nameParts = displayName.split(",")
                            val title = nameParts.firstOrNull()?.trim() ?: displayName
                            // For "Torre Sur, 123, Providencia, Santiago, Chile", the title is
                            // "Torre Sur" and the address is "123, Providencia, Santiago"; a name
                            // without commas gets "Santiago, Chile".
                            val address = if (nameParts.size > 1) nameParts.drop(1).take(3).joinToString(",").trim() else "Santiago, Chile"
                            
                            // A missing or unparseable coordinate has already become 0.0, so this
                            // drops such entries.
                            if (lat != 0.0 && lon != 0.0) {
                                parsed.add(SearchResult(placeId, title, address, lat, lon, "Dirección"))
                            }
                        }
                    }
                    
                    // Evitar duplicados por título
                    parsed.forEach { remote ->
                        if (localMatches.none { it.title.equals(remote.title, ignoreCase = true) }) {
                            // The list grows during this loop, so a later remote entry whose title
                            // matches an earlier remote one is dropped as well.
                            localMatches.add(remote)
                        }
                    }
                } else {
                    // Release the socket held by the error answer.
                    connection.errorStream?.close()
                    // Disconnecting here applies only to the error branch; the success branch
                    // closes just its input stream through use.
                    connection.disconnect()
                }
            } catch (ex: Exception) {
                // Fallo silencioso en red, devolvemos las coincidencias locales
            }
            
            // Landmarks come first in preset order, followed by remote hits in reply order.
            localMatches
        }
    }
}
