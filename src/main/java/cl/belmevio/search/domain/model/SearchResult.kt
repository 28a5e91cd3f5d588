/*
 * One search hit: id, display texts, coordinates and a category string.
 */
package cl.belmevio.search.domain.model

data class SearchResult(
    val id: String,
    val title: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val category: String
)
