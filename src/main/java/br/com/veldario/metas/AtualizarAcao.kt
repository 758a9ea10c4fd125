/*
 * Widget refresh handler: it syncs right away, and when that returns false it queues a one-off
 * WorkManager run that waits for connectivity.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Roda quando tocam no botão atualizar do widget. */
class AtualizarAcao : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val deu = Sincronia.sincronizar(context)
        // Se caiu, pede pra refazer quando voltar a conexão
        if (!deu) AgendaSync.quandoTiverInternet(context)
    }
}
