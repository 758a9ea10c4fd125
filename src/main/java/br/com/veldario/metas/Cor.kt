/*
 * Holds the widget's colours as Glance ColorProviders, each built from a day and a night value.
 * Glance picks between them from the current system theme, so the layouts just reference these
 * fields. Any new colour needs both values too.
 */
package br.com.veldario.metas

import androidx.compose.ui.graphics.Color

/** Paleta do widget. */
object Cor {
    // Cada cor tem um pra tela clara e outro pra escura —
    // o mesmo widget fica certo nos dois jeitos
    val fundo = androidx.glance.color.ColorProvider(
        day = Color(0xFFF5F4EC), night = Color(0xFF14271F)
    )
    val tinta = androidx.glance.color.ColorProvider(
        day = Color(0xFF17382A), night = Color(0xFFF5F4EC)
    )
    val suave = androidx.glance.color.ColorProvider(
        day = Color(0xFF4E5E53), night = Color(0xFFC9D3C4)
    )
    val trilha = androidx.glance.color.ColorProvider(
        day = Color(0xFFE3E6D6), night = Color(0xFF2A4135)
    )
    val cheio = androidx.glance.color.ColorProvider(
        day = Color(0xFF7F9F6A), night = Color(0xFF9DBB86)
    )
    val botao = androidx.glance.color.ColorProvider(
        day = Color(0xFF17382A), night = Color(0xFFC5D6AD)
    )
    /**
     * Same day and night values as fundo.
     */
    val noBotao = androidx.glance.color.ColorProvider(
        day = Color(0xFFF5F4EC), night = Color(0xFF14271F)
    )
    val rosa = androidx.glance.color.ColorProvider(
        day = Color(0xFF8A4F4D), night = Color(0xFFEDBFD0)
    )
}
