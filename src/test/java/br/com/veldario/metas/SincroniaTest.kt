package br.com.veldario.metas

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
        Loja.salvarToken(c, Local.entrar().substringAfter("sessao="))
        for (k in listOf("t", "n", "l", "n")) Sincronia.marcar(c, k)
        assertEquals(0, Loja.fila(c).length())
        val r = Loja.resumo(c)!!
        assertEquals("{\"t\":1,\"n\":0,\"l\":1}", r.getJSONObject("total").toString())
        assertFalse(r.getBoolean("noiteHoje"))
    }

    @Test
    fun naoAutorizadoApagaOTokenEGuardaAFila() = runBlocking {
        Loja.salvarToken(c, "vencido")
        Sincronia.marcar(c, "t")
        assertNull(Loja.token(c))
        assertEquals(1, Loja.fila(c).length())
    }
}
