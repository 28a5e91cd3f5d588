package cl.belmevio.map.util

/**
 * Map style JSON arrays. The first entry of each sets the base geometry colour.
 */
object GoogleMapStyles {

    // Fondo negro con vías y textos en rojo neón
    const val DARK_NEON_STYLE = """[
  {"elementType":"geometry","stylers":[{"color":"#0d0d0d"}]},
  {"elementType":"labels.text.fill","stylers":[{"color":"#ff5252"}]},
  {"elementType":"labels.text.stroke","stylers":[{"color":"#000000"}]},
  {"featureType":"poi","stylers":[{"visibility":"off"}]},
  {"featureType":"road","elementType":"geometry","stylers":[{"color":"#3a0d0d"}]},
  {"featureType":"road.highway","elementType":"geometry","stylers":[{"color":"#d50000"}]},
  {"featureType":"water","elementType":"geometry","stylers":[{"color":"#050514"}]}
]"""

    // Fondo gris claro con vías blancas
    const val MINIMAL_LIGHT_STYLE = """[
  {"elementType":"geometry","stylers":[{"color":"#f2f2f2"}]},
  {"elementType":"labels.text.fill","stylers":[{"color":"#616161"}]},
  {"elementType":"labels.text.stroke","stylers":[{"color":"#ffffff"}]},
  {"featureType":"poi","stylers":[{"visibility":"off"}]},
  {"featureType":"road","elementType":"geometry","stylers":[{"color":"#ffffff"}]},
  {"featureType":"road.highway","elementType":"geometry","stylers":[{"color":"#dadada"}]},
  {"featureType":"water","elementType":"geometry","stylers":[{"color":"#c9c9c9"}]}
]"""
}
