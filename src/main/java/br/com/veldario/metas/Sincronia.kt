/*
 * Records each user action optimistically. marcar appends an operation to the stored queue,
 * adjusts the locally stored summary, repaints the widgets and then calls sincronizar. sincronizar
 * replays the queue in order against the API and keeps the unsent tail; only when the queue
 * empties does it refresh the summary from the server. Loja holds the shared state (summary, queue
 * and token), and atualizarWidgets copies it into every widget instance's Glance preferences.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Camada offline: toda ação (marcar/desmarcar/noite) cai primeiro na fila e
 * no resumo local, atualiza os widgets na hora e tenta mandar pro servidor
 * em seguida.
 *
 * A fila não perde item por falta de rede (código 0) nem por erro de
 * servidor (5xx): nesses casos o envio para e o resto fica para depois.
 * Um 401 desloga e também para o envio.
 */
object Sincronia {

    val CHAVE_RESUMO = stringPreferencesKey("resumo")
    val CHAVE_LOGADO = stringPreferencesKey("logado")
    val CHAVE_PENDENTE = stringPreferencesKey("pendente")

    /** Queue rewrites take turns, so a mark made during a send is kept and no item is sent twice. */
    private val trava = Mutex()

    suspend fun marcar(c: Context, k: String) {
        trava.withLock {
            val r = Loja.resumo(c) ?: JSONObject()
            val hoje = hoje()
            val fila = Loja.fila(c)
            // Tapping "n" while noiteHoje is already true undoes that night instead of counting a
            // second one.
            if (k == "n" && r.optBoolean("noiteHoje")) {
                fila.put(JSONObject().put("op", "tirarNoite").put("dia", hoje))
                ajustar(r, "n", -1)
                r.put("noiteHoje", false)
            } else {
                fila.put(
                    JSONObject()
                        .put("op", "marcar")
                        .put("id", UUID.randomUUID().toString())
                        .put("k", k)
                        .put("dia", hoje)
                )
                ajustar(r, k, 1)
                if (k == "n") r.put("noiteHoje", true)
            }
            // Queue and summary are saved before any network attempt, so the action survives a failed
            // or interrupted send.
            Loja.salvarFila(c, fila)
            Loja.salvarResumo(c, r)
        }
        atualizarWidgets(c)
        // O resultado é ignorado: o que não for enviado continua na fila.
        sincronizar(c)
    }

    /**
     * Adds d to the summary counters, floored at 0, so total n = 0 with d = -1 stays 0. Only "t"
     * and "n" also move the weekly counters, and missing total or semana objects are created
     * inside r.
     */
    private fun ajustar(r: JSONObject, k: String, d: Int) {
        val tot = r.optJSONObject("total") ?: JSONObject().also { r.put("total", it) }
        val sem = r.optJSONObject("semana") ?: JSONObject().also { r.put("semana", it) }
        tot.put(k, maxOf(0, tot.optInt(k) + d))
        if (k == "t" || k == "n") {
            sem.put(k, maxOf(0, sem.optInt(k) + d))
        }
    }

    /**
     * Processa a fila contra a API. Devolve true se a fila ficou vazia
     * (tudo sincronizado), false se ficou pendência.
     */
    suspend fun sincronizar(c: Context): Boolean {
        trava.withLock {
            val token = Loja.token(c)
            if (token == null) {
                atualizarWidgets(c)
                return true // sem login não tem o que sincronizar; não é "falha"
            }
            val fila = Loja.fila(c)
            var enviados = 0
            // enviados is both the loop index and the count of accepted items, so only a prefix of the
            // queue is ever removed.
            while (enviados < fila.length()) {
                val f = fila.getJSONObject(enviados)
                val (code, _) = if (f.getString("op") == "tirarNoite") {
                    Api.chamar(token, "DELETE", "/api/noites/${f.getString("dia")}")
                } else {
                    Api.chamar(
                        token, "POST", "/api/registros",
                        JSONObject()
                            .put("id", f.getString("id"))
                            .put("k", f.getString("k"))
                            .put("qtd", 1)
                            .put("dia", f.getString("dia"))
                            .toString()
                    )
                }
                when {
                    // A 401 clears the token and stops the loop; the remaining items stay queued until
                    // there is a login again.
                    code == 401 -> { Loja.salvarToken(c, null); break }
                    // Code 0 or any 5xx stops without dropping the item. Every other code, including
                    // 4xx other than 401, counts as sent and leaves the queue.
                    code == 0 || code >= 500 -> break
                    else -> enviados++
                }
            }
            val resto = JSONArray()
            // With 5 items and a 503 on the third, enviados = 2, so items 2 to 4 are kept.
            for (i in enviados until fila.length()) resto.put(fila.get(i))
            Loja.salvarFila(c, resto)

            // The token is checked again because a 401 inside the loop may have cleared it.
            if (resto.length() == 0 && Loja.token(c) != null) {
                val (code, body) = Api.chamar(token, "GET", "/api/resumo?hoje=${hoje()}")
                if (code == 200) {
                    runCatching {
                        // "em" stamps the local fetch time; if the body fails to parse, runCatching
                        // keeps the old summary.
                        val r = JSONObject(body).put("em", System.currentTimeMillis())
                        Loja.salvarResumo(c, r)
                    }
                }
                if (code == 401) Loja.salvarToken(c, null)
            }

            atualizarWidgets(c)
            return resto.length() == 0
        }
    }

    /** Reescreve o estado de todas as instâncias do widget e força redesenho. */
    suspend fun atualizarWidgets(c: Context) {
        val r = Loja.resumo(c)
        // Empty strings stand for no summary and logged out, because these preference values are
        // strings.
        val resumoJson = r?.toString() ?: ""
        val logado = if (Loja.token(c) != null) "1" else ""
        val pendente = Loja.fila(c).length().toString()
        val mgr = GlanceAppWidgetManager(c)
        val ids = mgr.getGlanceIds(MetasWidget::class.java)
        for (id in ids) {
            updateAppWidgetState(c, PreferencesGlanceStateDefinition, id) { p ->
                p.toMutablePreferences().apply {
                    this[CHAVE_RESUMO] = resumoJson
                    this[CHAVE_LOGADO] = logado
                    this[CHAVE_PENDENTE] = pendente
                }
            }
            MetasWidget().update(c, id)
        }
    }
}
