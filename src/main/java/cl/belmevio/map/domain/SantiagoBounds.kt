package cl.belmevio.map.domain

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object SantiagoBounds {
    // Coordenadas central de Santiago
    val SANTIAGO_CENTER = LatLng(-33.4489, -70.6693)
    
    // Límites geográficos de la Región Metropolitana de Santiago (RM)
    // Latitudes: Norte ~ -33.2, Sur ~ -33.7
    // Longitudes: Este ~ -70.4, Oeste ~ -70.95
    const val NORTH_LAT = -33.2
    /**
     * Latitudes are negative, so north (-33.2) is greater than south (-33.7). Likewise east
     * (-70.4) is greater than west (-70.95).
     */
    const val SOUTH_LAT = -33.7
    const val EAST_LON = -70.4
    const val WEST_LON = -70.95

    // URLs de estilos base públicos de CartoCDN / Vector Tiles
    const val WHITE_HD_STYLE_URL = "https://basemaps.cartocdn.com/gl/positron-gl-style/style.json"
    const val DARK_NEON_STYLE_URL = "https://basemaps.cartocdn.com/gl/dark-matter-gl-style/style.json"
    const val DEFAULT_STYLE_URL = DARK_NEON_STYLE_URL

    /**
     * Built from the north-east and south-west corners, which span the whole rectangle.
     */
    val RM_BOUNDS: LatLngBounds = LatLngBounds.Builder()
        .include(LatLng(NORTH_LAT, EAST_LON))
        .include(LatLng(SOUTH_LAT, WEST_LON))
        .build()

    // Límites de zoom permitidos
    const val MIN_ZOOM = 9.0
    /**
     * DEFAULT_ZOOM must stay between MIN_ZOOM and MAX_ZOOM.
     */
    const val MAX_ZOOM = 18.0
    const val DEFAULT_ZOOM = 14.0

    // Centro inicial con coordenadas numéricas
    const val DEFAULT_CENTER_LAT = -33.4489
    /**
     * These match SANTIAGO_CENTER and must be kept in sync with it.
     */
    const val DEFAULT_CENTER_LON = -70.6693
}
