package br.com.veldario.metas

import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SincroniaTest {
    private val c = RuntimeEnvironment.getApplication()

    @Before
    fun iniciar() = Local.iniciar(c)

    @Test
    fun marcasVaoAoSiteEOResumoVolta() = runBlocking {
        // The cookie is "sessao=<token>", so this gives the same token as substringAfter("=") in
        // the other tests.
        Loja.salvarToken(c, Local.entrar().substringAfter("sessao="))
        // The marks are t, n, l, n on the same day. The second "n" is expected to undo the first,
        // giving {"t":1,"n":0,"l":1} with noiteHoje false and nothing left in the queue.
        for (k in listOf("t", "n", "l", "n")) Sincronia.marcar(c, k)
        assertEquals(0, Loja.fila(c).length())
        val r = Loja.resumo(c)!!
        assertEquals("{\"t\":1,\"n\":0,\"l\":1}", r.getJSONObject("total").toString())
        assertFalse(r.getBoolean("noiteHoje"))
    }

    @Test
    fun naoAutorizadoApagaOTokenEGuardaAFila() = runBlocking {
        // The site knows no "vencido" session and answers 401. The token is then expected to be
        // cleared while the mark stays queued.
        Loja.salvarToken(c, "vencido")
        Sincronia.marcar(c, "t")
        assertNull(Loja.token(c))
        assertEquals(1, Loja.fila(c).length())
    }

    @Test
    fun apiChamaComOToken() {
        val token = Local.entrar().substringAfter("=")
        val marca = JSONObject().put("id", "a1").put("k", "t").put("qtd", 1).put("dia", hoje()).toString()
        // Api.chamar gives (status, body): 201 with an empty body for a new mark, then 200 with
        // the week's "t" at 1, and 401 with an empty body for an unknown token.
        assertEquals(201 to "", Api.chamar(token, "POST", "/api/registros", marca))
        val (code, corpo) = Api.chamar(token, "GET", "/api/resumo?hoje=${hoje()}")
        assertEquals(200 to 1, code to JSONObject(corpo).getJSONObject("semana").getInt("t"))
        assertEquals(401 to "", Api.chamar("outro", "GET", "/api/resumo?hoje=${hoje()}"))
    }

    /**
     * noite builds a queued night removal for a day. fila lists one field of every queued entry,
     * in queue order.
     */
    private fun noite(dia: String) = JSONObject().put("op", "tirarNoite").put("dia", dia)
    private fun fila(campo: String) = Loja.fila(c).let { f -> (0 until f.length()).map { f.getJSONObject(it).getString(campo) } }

    @Test
    fun filaParaSemRespostaOu5xxEContaOutros4xxComoEnviados() = runBlocking {
        // The site deletes a night at /api/noites/<dia>, so a "dia" of "404" or "503" reaches
        // these handlers instead of the site.
        for (code in listOf(404, 503)) Local.site.servidor.createContext("/api/noites/$code") { it.sendResponseHeaders(code, -1); it.close() }
        Loja.salvarToken(c, Local.entrar().substringAfter("="))
        // Traced: "404" is counted as sent and dropped, 2026-01-01 is sent, and "503" stops the
        // run. That leaves 503 and everything after it, returns false and fetches no summary.
        Loja.salvarFila(c, JSONArray().put(noite("404")).put(noite("2026-01-01")).put(noite("503")).put(noite("2026-01-02")))
        assertFalse(Sincronia.sincronizar(c))
        assertEquals(listOf("503", "2026-01-02"), fila("dia"))
        assertNull(Loja.resumo(c))
        // With the server stopped, no entry gets an answer and the whole queue must stay. The
        // finally restarts the site because Local.site is shared by every later test.
        Local.site.desligar()
        try {
            Loja.salvarFila(c, JSONArray().put(noite("2026-01-01")).put(noite("2026-01-02")))
            assertFalse(Sincronia.sincronizar(c))
            assertEquals(listOf("2026-01-01", "2026-01-02"), fila("dia"))
        } finally {
            Local.site.ligar()
        }
    }

    @Test
    fun marcaDuranteUmEnvioNaoSePerdeNemReenviaAFila() = runBlocking {
        // chegou signals that the slow DELETE reached the server, and solta lets it answer. vezes
        // counts how often that path was hit.
        val (chegou, solta) = CountDownLatch(1) to CountDownLatch(1)
        var vezes = 0
        Local.site.servidor.createContext("/api/noites/lenta") { vezes++; chegou.countDown(); solta.await(); it.sendResponseHeaders(204, -1); it.close() }
        Loja.salvarToken(c, Local.entrar().substringAfter("="))
        Loja.salvarFila(c, JSONArray().put(noite("lenta")))
        val envio = async(Dispatchers.IO) { Sincronia.sincronizar(c) }
        chegou.await()
        // The mark starts while the queued request is held, and the 500 ms sleep gives it time to
        // run before the answer is released. The expected outcome is one hit on the slow path, an
        // empty queue and the new "t" counted once.
        val marca = launch(Dispatchers.IO) { Sincronia.marcar(c, "t") }
        Thread.sleep(500)
        solta.countDown()
        assertTrue(envio.await())
        marca.join()
        assertEquals(listOf<String>(), fila("op"))
        assertEquals(1 to 1, vezes to Loja.resumo(c)!!.getJSONObject("total").getInt("t"))
    }

    @Test
    fun resumoIlegivelGuardaOAntigo() = runBlocking {
        // /api/resumo answers a single byte "x", which is not JSON. The sync still counts as done,
        // and the old summary ({"em":1}) is expected to stay. The context is removed afterwards so
        // later tests get the site's real summary.
        Local.site.servidor.createContext("/api/resumo") { it.sendResponseHeaders(200, 1); it.responseBody.write('x'.code); it.close() }
        try {
            Loja.salvarToken(c, Local.entrar().substringAfter("="))
            Loja.salvarResumo(c, JSONObject().put("em", 1))
            assertTrue(Sincronia.sincronizar(c))
            assertEquals(1, Loja.resumo(c)!!.getInt("em"))
        } finally {
            Local.site.servidor.removeContext("/api/resumo")
        }
    }

    @Test
    fun marcarNoiteDesfazEContasNaoFicamNegativas() = runBlocking {
        // The summary has noiteHoje true but no totals. "n" is then expected to queue a
        // "tirarNoite" and leave the night counts at 0, not -1, while "l" becomes 1.
        Loja.salvarResumo(c, JSONObject().put("noiteHoje", true))
        Sincronia.marcar(c, "n")
        Sincronia.marcar(c, "l")
        val r = Loja.resumo(c)!!
        assertEquals("{\"n\":0,\"l\":1}" to "{\"n\":0}", r.getJSONObject("total").toString() to r.getJSONObject("semana").toString())
        assertEquals(listOf("tirarNoite", "marcar"), fila("op"))
    }
}
