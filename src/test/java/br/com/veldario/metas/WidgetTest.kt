/*
 * Tests of the Glance widget and the work it schedules. They cover the receiver enabling the
 * periodic sync, the mark and refresh actions sending at once or queueing "metas-pendentes" work,
 * and SyncWorker asking for a retry when the queue is not empty. The drawing test uses
 * Robolectric's AppWidgetManager shadow: it binds widget 1 and broadcasts new options to
 * MetasWidgetReceiver. It then idles the main looper until the texts of the drawn views read as
 * expected. Scheduled work is checked only by counting the WorkInfos under a unique name.
 */
package br.com.veldario.metas

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import androidx.glance.action.actionParametersOf
import androidx.glance.GlanceId
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import br.com.veldario.metas.stubs.textos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val c = RuntimeEnvironment.getApplication()
    private val id = object : GlanceId {}
    /**
     * Counts every WorkInfo under that unique name, whatever its state.
     */
    private fun agendados(nome: String) = WorkManager.getInstance(c).getWorkInfosForUniqueWork(nome).get().size

    @Before
    fun iniciar() = Local.iniciar(c)

    @Test
    fun ativarAgendaOSync() {
        MetasWidgetReceiver().onEnabled(c)
        assertEquals(1, agendados("metas-periodica"))
    }

    @Test
    fun marcarEnviaNaHoraOuAgenda() = runBlocking {
        Loja.salvarToken(c, Local.entrar().substringAfter("="))
        // With a live session, the mark is expected to be sent at once, so the total for "l" is 1
        // and nothing is scheduled. With an unknown token, it stays queued and one
        // "metas-pendentes" work is expected.
        MarcarAcao().onAction(c, id, actionParametersOf(K_META to "l"))
        assertEquals(1, Loja.resumo(c)!!.getJSONObject("total").getInt("l"))
        assertEquals(0, agendados("metas-pendentes"))
        Loja.salvarToken(c, "vencido")
        MarcarAcao().onAction(c, id, actionParametersOf(K_META to "t"))
        assertEquals(1, Loja.fila(c).length())
        assertEquals(1, agendados("metas-pendentes"))
    }

    @Test
    fun atualizarAgendaQuandoFalha() = runBlocking {
        Loja.salvarToken(c, "vencido")
        Loja.salvarFila(c, org.json.JSONArray().put(org.json.JSONObject().put("op", "tirarNoite").put("dia", hoje())))
        AtualizarAcao().onAction(c, id, actionParametersOf())
        assertEquals(1, agendados("metas-pendentes"))
    }

    @Test
    fun workerTentaDeNovoSeSobrou() = runBlocking {
        // The same worker runs twice: an empty queue is expected to give success, and a queue that
        // fails to send (401) to give retry.
        val w = TestListenableWorkerBuilder<SyncWorker>(c).build()
        assertEquals(ListenableWorker.Result.success(), w.doWork())
        Loja.salvarToken(c, "vencido")
        Loja.salvarFila(c, org.json.JSONArray().put(org.json.JSONObject().put("op", "tirarNoite").put("dia", hoje())))
        assertEquals(ListenableWorker.Result.retry(), w.doWork())
    }

    private val widgets = AppWidgetManager.getInstance(c)
    private val provedor = ComponentName(c, MetasWidgetReceiver::class.java)

    /** The home screen: widget 1, this many dp tall, resized through MetasWidgetReceiver, until Glance draws these texts. */
    private fun desenhar(altura: Float, esperado: String) {
        // The provider is registered and widget 1 bound before its options change. Each call
        // repeats this.
        shadowOf(widgets).addInstalledProvider(AppWidgetProviderInfo().apply { provider = provedor })
        shadowOf(widgets).bindAppWidgetId(1, provedor)
        val opcoes = Bundle().apply {
            // Width stays 250 dp. The height picks the layout: the test expects the compact one at
            // 110 and the full one at 200.
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(250f, altura)))
        }
        widgets.updateAppWidgetOptions(1, opcoes)
        c.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provedor)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, opcoes))
        fun agora() = textos(shadowOf(widgets).getViewFor(1)).joinToString(" | ")
        // Up to 200 rounds, each idling the main looper by 50 ms and sleeping 20 ms so Glance's
        // coroutines can draw. The final assert reports the texts actually shown.
        repeat(200) {
            if (agora() == esperado) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals(esperado, agora())
    }

    @Test
    fun widgetMostraForaCompactoCheioEEnviando() = runBlocking {
        // Without a saved token, the widget is expected to show only the sign-in prompt.
        desenhar(200f, "Metas 2027 | Abra o app e entre com a sua senha para ver e marcar as metas. | Abrir o app")
        val hoje = LocalDate.parse(hoje())
        // Days left until 2027-01-01. On 2026-12-30 that gives "2 dias para 2027", on 2026-12-31
        // "1 dia para 2027", and from 2027 on the Monday of the week: Thursday 2027-01-07 gives
        // "Semana de 4".
        val dias = ChronoUnit.DAYS.between(hoje, LocalDate.of(2027, 1, 1))
        val cabeca = if (dias > 1) "$dias dias para 2027" else if (dias == 1L) "1 dia para 2027"
            else "Semana de ${hoje.with(DayOfWeek.MONDAY).dayOfMonth}"
        // The weekly night target expected on screen is 4 before 2027-04-01 and 5 from then on.
        val meta = if (hoje < LocalDate.of(2027, 4, 1)) 4 else 5
        Loja.salvarToken(c, "t")
        // Compact shows totals: Treinos 3/140, Livros 2/24, and nights from the week, 2/meta. Full
        // adds the weekly training, "semana 1/3". noiteHoje true gives "Noite ✓".
        Loja.salvarResumo(c, org.json.JSONObject("{\"total\":{\"t\":3,\"l\":2},\"semana\":{\"t\":1,\"n\":2},\"noiteHoje\":true}"))
        Sincronia.atualizarWidgets(c)
        desenhar(110f, "Metas 2027 | $cabeca | ↻ | Treinos 3/140 · Livros 2/24 · Noites 2/$meta | +1 treino | Noite ✓ | +1 livro")
        val linhas = "Treinos | semana 1/3 | 3/140 | Livros | 2/24 | Noites | nesta semana | 2/$meta | +1 treino | Noite ✓ | +1 livro"
        desenhar(200f, "Metas 2027 | $cabeca | ↻ | $linhas")
        // A queued entry is expected to replace the countdown heading with "enviando…" while the
        // rows stay the same.
        Loja.salvarFila(c, org.json.JSONArray().put(org.json.JSONObject().put("op", "tirarNoite").put("dia", hoje())))
        Sincronia.atualizarWidgets(c)
        desenhar(200f, "Metas 2027 | enviando… | ↻ | $linhas")
    }
}
