package br.com.veldario.metas

import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.WorkManager
import br.com.veldario.metas.stubs.pedido
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val c = RuntimeEnvironment.getApplication()

    @Before
    fun iniciar() = Local.iniciar(c)

    private val tela = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The cast assumes the WebView is the first child of android.R.id.content, so any other layout
     * fails here.
     */
    private fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Polls for work done off the test thread: up to 100 checks, 50 ms apart (about 5 s). It then
     * asserts once more, so a timeout fails as an assertion.
     */
    private fun espera(ok: () -> Boolean) {
        repeat(100) { if (ok()) return; Thread.sleep(50) }
        assertTrue(ok())
    }

    @Test
    fun abreOSiteEAgendaOSync() {
        val a = tela.setup().get()
        // lastLoadedUrl is the last URL given to loadUrl. Opening the activity is expected to load
        // BASE and to leave exactly one unique work named "metas-periodica".
        assertEquals(BASE, shadowOf(web(a)).lastLoadedUrl)
        assertEquals(1, WorkManager.getInstance(c).getWorkInfosForUniqueWork("metas-periodica").get().size)
    }

    @Test
    fun estadoSalvoERestaurado() {
        val a = tela.setup().get()
        web(a).loadUrl("$BASE/semana")
        // The saved bundle goes to a second activity, and null means that activity never called
        // loadUrl, so the page is expected to come back from the saved state instead of being
        // reloaded.
        val s = android.os.Bundle().also { tela.saveInstanceState(it) }
        val b = Robolectric.buildActivity(MainActivity::class.java).setup(s).get()
        assertNull(shadowOf(web(b)).lastLoadedUrl)
    }

    @Test
    fun linksDeForaEApkSaemDoWebView() {
        val a = tela.setup().get()
        val cliente = shadowOf(web(a)).webViewClient
        // Pages under BASE stay in the WebView (false). Another host and an .apk under BASE are
        // each expected to be handed out as an ACTION_VIEW intent carrying that exact URL.
        assertFalse(cliente.shouldOverrideUrlLoading(web(a), pedido("$BASE/metas")))
        for (u in listOf("https://outro.example/x", "$BASE/app.apk")) {
            assertTrue(cliente.shouldOverrideUrlLoading(web(a), pedido(u)))
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to u, i.action to i.dataString)
        }
    }

    @Test
    fun entrarGuardaOTokenESincroniza() {
        val a = tela.setup().get()
        val sessao = Local.entrar()
        // The unrelated "a=1" cookie makes the token have to be picked out of several cookies.
        // onPageFinished is called by hand because the shadow never calls it.
        CookieManager.getInstance().setCookie(BASE, "a=1")
        CookieManager.getInstance().setCookie(BASE, sessao)
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), BASE)
        assertEquals(sessao.substringAfter("="), Loja.token(c))
        espera { Loja.resumo(c) != null }
        // An empty "sessao" cookie is expected to clear the saved token.
        CookieManager.getInstance().setCookie(BASE, "sessao=")
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), BASE)
        assertNull(Loja.token(c))
    }

    @Test
    fun voltarNoHistoricoSenaoFecha() {
        val a = tela.setup().get()
        // Two history entries make going back possible, so back is expected to call goBack once.
        // The fresh activity has no history, and its back press is expected not to call goBack.
        shadowOf(web(a)).pushEntryToHistory(BASE)
        shadowOf(web(a)).pushEntryToHistory("$BASE/semana")
        a.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        b.onBackPressed()
        assertEquals(0, shadowOf(web(b)).goBackInvocations)
    }

    @Test
    fun pararSincroniza() {
        // Each login is a new session on the site, so its counts start at zero. The one queued
        // "marcar" for "l" is the only mark, which is why the total for "l" is expected to be 1
        // once stop() drains the queue.
        Loja.salvarToken(c, Local.entrar().substringAfter("="))
        Loja.salvarFila(c, org.json.JSONArray().put(org.json.JSONObject()
            .put("op", "marcar").put("id", "a1").put("k", "l").put("dia", hoje())))
        tela.setup().stop()
        espera { Loja.fila(c).length() == 0 && Loja.resumo(c) != null }
        assertEquals(1, Loja.resumo(c)!!.getJSONObject("total").getInt("l"))
    }
}
