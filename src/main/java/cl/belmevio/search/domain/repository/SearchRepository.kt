/*
 * Offers a preset landmark list and a suspending address search by query.
 */
package cl.belmevio.search.domain.repository

import cl.belmevio.search.domain.model.SearchResult

interface SearchRepository {
    fun getPresetSantiagoLandmarks(): List<SearchResult>
    suspend fun searchAddresses(query: String): List<SearchResult>
}
