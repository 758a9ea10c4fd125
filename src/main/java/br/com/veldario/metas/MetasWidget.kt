/*
 * Draws the goals widget from Glance's preferences-backed state. The stored summary JSON, a login
 * flag and a pending counter are turned into plain values and handed to Conteudo, which builds the
 * layout.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import org.json.JSONObject

class MetasWidget : GlanceAppWidget() {

    /**
     * Exact mode recomposes the content for each size the widget reports instead of choosing among
     * fixed sizes.
     */
    override val sizeMode = SizeMode.Exact
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Lê o estado dentro do provideContent para o widget re-renderizar quando o DataStore mudar.
            val state = currentState<Preferences>()
            // An empty summary and unparsable JSON both end up as null dados, the same as when
            // nothing was stored.
            val resumo = state[Sincronia.CHAVE_RESUMO]?.takeIf { it.isNotEmpty() }
            val dados = resumo?.let { runCatching { JSONObject(it) }.getOrNull() }
            // Any non-empty login value counts as logged in; its text is not checked further.
            val logado = !state[Sincronia.CHAVE_LOGADO].isNullOrEmpty()
            // The counter is stored as text: "3" gives true, while a missing value, "0" or "abc"
            // gives false.
            val pendentes = (state[Sincronia.CHAVE_PENDENTE]?.toIntOrNull() ?: 0) > 0
            Conteudo(dados, logado, pendentes)
        }
    }
}
