/*
 * Stand-in for the phone that runs Metas: under Robolectric it starts the stand-in site, launches
 * MainActivity as the launcher would and puts one MetasWidget on the home screen through
 * MetasWidgetReceiver. Then each line of standard input is a thing that a person or the phone does,
 * and after it the WebView's URL, Loja's token, queue and summary and the widget's texts are printed.
 * Lines: entrar <senha> | link <url> | voltar | sair | tamanho compacto|cheio | tocar <texto> |
 * site parar|ligar | rodar (the due work) | agenda (the scheduled work).
 */
package br.com.veldario.metas.stubs

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.veldario.metas.BASE
import br.com.veldario.metas.Loja
import br.com.veldario.metas.MainActivity
import br.com.veldario.metas.MetasWidgetReceiver
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Inicio {
    private val c = RuntimeEnvironment.getApplication()
    private val site = Site(0, System.getProperty("senha", "senha")).apply { ligar() }
    private val widgets = AppWidgetManager.getInstance(c)
    private val provedor = ComponentName(c, MetasWidgetReceiver::class.java)
    private val id = 1

    @Test
    fun usar() {
        System.setProperty("metas.base", "http://127.0.0.1:${site.servidor.address.port}")
        println("site: $BASE (senha ${System.getProperty("senha", "senha")})")
        WorkManagerTestInitHelper.initializeTestWorkManager(c)
        val tela = Robolectric.buildActivity(MainActivity::class.java, c.packageManager.getLaunchIntentForPackage(c.packageName)).setup()
        val web = tela.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        shadowOf(web).pushEntryToHistory(web.url)
        shadowOf(widgets).addInstalledProvider(AppWidgetProviderInfo().apply { provider = provedor })
        shadowOf(widgets).bindAppWidgetId(id, provedor)
        avisar(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        tamanho(250f, 200f)
        mostrar(web)
        while (true) {
            val linha = readLine()?.trim() ?: break
            val (verbo, resto) = linha.substringBefore(" ") to linha.substringAfter(" ", "")
            when (verbo) {
                "entrar" -> {
                    val cnx = postarSenha(resto)
                    println("site: ${cnx.responseCode} ${(cnx.errorStream ?: cnx.inputStream).bufferedReader().readText()}")
                    cnx.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(BASE, it) }
                    abrir(web, BASE)
                }
                "link" -> if (shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, pedido(resto))) {
                    val i = shadowOf(tela.get()).nextStartedActivity
                    println("saiu: ${i?.action} ${i?.data}")
                } else {
                    abrir(web, resto)
                }
                "voltar" -> { tela.get().onBackPressed(); println("fechou: ${tela.get().isFinishing}") }
                "sair" -> tela.pause().stop()
                "tamanho" -> if (resto == "compacto") tamanho(250f, 110f) else tamanho(250f, 200f)
                "tocar" -> tocar(shadowOf(widgets).getViewFor(id), resto)
                "site" -> if (resto == "parar") site.desligar() else site.ligar()
                "rodar" -> rodar()
                "agenda" -> agenda().forEach { println("trabalho: ${it.tags.filter { t -> "." in t }} ${it.state}" +
                        (it.periodicityInfo?.let { p -> " a cada ${p.repeatIntervalMillis / 60000} min" } ?: "")) }
                else -> println("?")
            }
            mostrar(web)
        }
    }

    /** What the WebView does with a page: loads it, keeps it in its history, then says it finished. */
    private fun abrir(web: WebView, url: String) {
        web.loadUrl(url)
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    /** What the home screen hands the receiver: the broadcast for this widget. */
    private fun avisar(i: Intent) {
        c.sendBroadcast(i.setComponent(provedor).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        esperar()
    }

    private fun tamanho(largura: Float, altura: Float) {
        val o = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, largura.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, largura.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, altura.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, altura.toInt())
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(largura, altura)))
        }
        widgets.updateAppWidgetOptions(id, o)
        avisar(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o))
        avisar(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
    }

    private fun tocar(v: View?, texto: String): Boolean {
        if (v is TextView && v.text.toString() == texto) {
            var alvo: View = v
            while (!alvo.hasOnClickListeners()) alvo = alvo.parent as View
            alvo.performClick()
            esperar()
            return true
        }
        return v is ViewGroup && (0 until v.childCount).any { tocar(v.getChildAt(it), texto) }
    }

    private fun agenda() = WorkManager.getInstance(c).getWorkInfos(WorkQuery.fromStates(
        WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).get()

    /** The phone's job scheduler: every scheduled SyncWorker finds its network and its time come. */
    private fun rodar() {
        val motor = WorkManagerTestInitHelper.getTestDriver(c)!!
        for (w in agenda().filter { w -> w.tags.any { it.endsWith("SyncWorker") } }) {
            motor.setAllConstraintsMet(w.id)
            if (w.periodicityInfo != null) motor.setPeriodDelayMet(w.id)
        }
        esperar()
    }

    /** Lets the main looper and the app's coroutines run until what is shown stays the same. */
    private fun esperar() {
        var antes = ""
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val agora = textos(shadowOf(widgets).getViewFor(id)).joinToString() + Loja.fila(c) + Loja.resumo(c)
            if (agora == antes && it > 10) return
            antes = agora
        }
    }

    private fun mostrar(web: WebView) {
        esperar()
        println("web: ${web.url}")
        println("token: ${Loja.token(c)}")
        println("fila: ${Loja.fila(c)}")
        println("resumo: ${Loja.resumo(c)}")
        println("widget: ${textos(shadowOf(widgets).getViewFor(id)).joinToString(" | ")}")
    }
}

/** The texts of a view and its children, in order: what Glance drew. */
fun textos(v: View?): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
    else -> emptyList()
}

/** The site's login form sent with this password; the answer sets the "sessao" cookie. */
fun postarSenha(senha: String) = (URL("$BASE/login").openConnection() as HttpURLConnection).apply {
    requestMethod = "POST"
    doOutput = true
    outputStream.use { it.write("senha=$senha".toByteArray()) }
}

/** A link tapped in the WebView, as shouldOverrideUrlLoading is handed it. */
fun pedido(u: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(u)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
