/*
 * Stand-in for the metas site, which can't be had here: a login page that sets the "sessao" cookie
 * and the API that Api, Sincronia and MainActivity call, with each session's marks kept in memory.
 * Site(porta, senha).ligar() serves it on 127.0.0.1 (again after desligar, on the same port with the
 * same marks); the property metas.base points BASE at it. main(porta, senha) starts it alone.
 */
package br.com.veldario.metas.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

fun main(args: Array<String>) {
    val site = Site(args[0].toInt(), args[1]).apply { ligar() }
    println("site em http://127.0.0.1:${site.servidor.address.port}")
}

class Site(private var porta: Int, private val senha: String) {
    /** Marks of each session token: id -> (k, dia). */
    private val marcas = mutableMapOf<String, MutableMap<String, Pair<String, String>>>()
    lateinit var servidor: HttpServer

    fun ligar() {
        servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
        servidor.createContext("/") { ex -> synchronized(this) { ex.use { atender(it) } } }
        servidor.start()
        porta = servidor.address.port
    }

    fun desligar() = servidor.stop(0)

    private fun atender(ex: HttpExchange) {
        val caminho = ex.requestURI.path
        val corpo = ex.requestBody.readBytes().decodeToString()
        if (caminho == "/login") {
            val dada = corpo.split("&").firstOrNull { it.startsWith("senha=") }
                ?.let { URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            if (dada.isNullOrEmpty() || dada != senha) return responder(ex, 403, "senha errada")
            val token = UUID.randomUUID().toString()
            marcas[token] = mutableMapOf()
            ex.responseHeaders.add("Set-Cookie", "sessao=$token; Path=/")
            return responder(ex, 200, "entrou")
        }
        if (!caminho.startsWith("/api/")) return responder(ex, 200,
            "<form method=post action=/login><input name=senha type=password><button>Entrar</button></form>")
        val minhas = marcas[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return responder(ex, 401, "")
        when {
            ex.requestMethod == "POST" && caminho == "/api/registros" -> {
                val r = JSONObject(corpo)
                minhas.putIfAbsent(r.getString("id"), r.getString("k") to r.getString("dia"))
                responder(ex, 201, "")
            }
            ex.requestMethod == "DELETE" && caminho.startsWith("/api/noites/") -> {
                val dia = caminho.removePrefix("/api/noites/")
                minhas.values.removeIf { it == ("n" to dia) }
                responder(ex, 204, "")
            }
            ex.requestMethod == "GET" && caminho == "/api/resumo" -> {
                val hoje = LocalDate.parse(ex.requestURI.query.substringAfter("hoje="))
                val segunda = hoje.minusDays(hoje.dayOfWeek.value - 1L)
                val semana = minhas.values.filter { LocalDate.parse(it.second) in segunda..segunda.plusDays(6) }
                fun conta(l: Collection<Pair<String, String>>, k: String) = l.count { it.first == k }
                responder(ex, 200, JSONObject()
                    .put("total", JSONObject().put("t", conta(minhas.values, "t"))
                        .put("n", conta(minhas.values, "n")).put("l", conta(minhas.values, "l")))
                    .put("semana", JSONObject().put("t", conta(semana, "t")).put("n", conta(semana, "n")))
                    .put("noiteHoje", ("n" to hoje.toString()) in minhas.values)
                    .toString())
            }
            else -> responder(ex, 404, "")
        }
    }

    private fun responder(ex: HttpExchange, status: Int, texto: String) {
        val bytes = texto.toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
