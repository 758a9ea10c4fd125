/*
 * Runs when the widget's check button is tapped: the goal name from the action parameters goes to
 * Sincronia.marcar, then Loja's queue decides whether a connectivity-bound sync gets scheduled.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/**
 * Apertar ✓:
 *  1) marca a meta pela Sincronia;
 *  2) se ainda sobrou algo na fila da loja, agenda o envio para quando houver internet.
 */
class MarcarAcao : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Without a goal name the tap is ignored, so nothing is marked and no sync is scheduled.
        val nome = parameters[K_META] ?: return
        Sincronia.marcar(context, nome)
        // The queue is read only after marcar returns, so only entries still queued at that point
        // lead to scheduling.
        if (Loja.fila(context).length() > 0) {
            AgendaSync.quandoTiverInternet(context)
        }
    }
}
