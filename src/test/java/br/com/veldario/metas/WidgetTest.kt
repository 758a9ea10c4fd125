package br.com.veldario.metas

import androidx.glance.action.actionParametersOf
import androidx.glance.GlanceId
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val c = RuntimeEnvironment.getApplication()
    private val id = object : GlanceId {}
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
        val w = TestListenableWorkerBuilder<SyncWorker>(c).build()
        assertEquals(ListenableWorker.Result.success(), w.doWork())
        Loja.salvarToken(c, "vencido")
        Loja.salvarFila(c, org.json.JSONArray().put(org.json.JSONObject().put("op", "tirarNoite").put("dia", hoje())))
        assertEquals(ListenableWorker.Result.retry(), w.doWork())
    }
}
