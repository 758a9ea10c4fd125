/*
 * Hosts the site at BASE in a full-screen WebView and treats it as the login. After each page
 * load, the session cookie becomes the API token in Loja and a sync starts. Links to other hosts
 * and to .apk files go to outside apps. The periodic sync is registered on every create.
 */
package br.com.veldario.metas

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class MainActivity : Activity() {

    private lateinit var web: WebView
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope, so later syncs still run.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        setContentView(web)
        web.setBackgroundColor(0xFFF5F4EC.toInt()) // mesmo fundo clarinho do widget

        web.settings.javaScriptEnabled = true   // o site precisa
        web.settings.domStorageEnabled = true

        CookieManager.getInstance().setAcceptCookie(true)

        web.webViewClient = object : WebViewClient() {

            // Links que vão pra FORA (e downloads do .apk) abrem no navegador
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val destino = req.url
                val host = Uri.parse(BASE).host
                // Only same-host URLs stay in the WebView, and paths ending in .apk are excluded;
                // for example, BASE + "/app.apk" opens via ACTION_VIEW.
                val doApp = destino.host == host && !(destino.path ?: "").endsWith(".apk")
                if (!doApp) {
                    // runCatching covers the case where no app can handle the URL; the load is
                    // still blocked.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, destino)) }
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                guardarSessao()
            }
        }

        // On recreation, the saved WebView state is restored instead of reloading BASE, which
        // keeps the current page and back history.
        if (savedInstanceState == null) web.loadUrl(BASE)
        else web.restoreState(savedInstanceState)

        AgendaSync.periodica(this)   // deixa a sincronização programada
    }

    /** Copia a sessao do site (cookie) pra poder chamar a api depois. */
    private fun guardarSessao() {
        val cookies = CookieManager.getInstance().getCookie(BASE) ?: ""
        // For example, "a=1; sessao=xyz" gives xyz. A missing or empty sessao value gives null,
        // which clears the stored token.
        val sessao = cookies.split(";").map { it.trim() }
            .firstOrNull { it.startsWith("sessao=") }
            ?.substringAfter("=")
            ?.takeIf { it.isNotEmpty() }
        CookieManager.getInstance().flush()
        Loja.salvarToken(this, sessao)
        // Primeiro sync já com o token novo
        escopo.launch { Sincronia.sincronizar(applicationContext) }
    }

    override fun onStop() {
        super.onStop()
        // Saiu do app: aproveita pra sincronizar
        escopo.launch { Sincronia.sincronizar(applicationContext) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    @Deprecated("Activity simples, sem AndroidX")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
