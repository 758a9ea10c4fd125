/*
 * Links the platform's widget broadcasts to MetasWidget and starts the periodic sync through
 * AgendaSync once the widget is enabled.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MetasWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: MetasWidget = MetasWidget()

    // Widget adicionado à tela -> garante o worker periódico ativo.
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        AgendaSync.periodica(context)
    }
}
