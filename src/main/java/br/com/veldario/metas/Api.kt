/*
 * Makes one authenticated JSON HTTP call to the site at BASE and folds every outcome into a
 * status/body pair, so callers never handle exceptions.
 */
package br.com.veldario.metas

import java.net.HttpURLConnection
import java.net.URL

object Api {
    /** Faz uma chamada; devolve (status, corpo). Se der erro (sem rede etc.), (0, ""). */
    fun chamar(token: String, metodo: String, caminho: String, corpo: String? = null): Pair<Int, String> =
        try {
            val cnx = URL(BASE + caminho).openConnection() as HttpURLConnection
            cnx.requestMethod = metodo
            cnx.connectTimeout = 10_000
            cnx.readTimeout = 10_000
            cnx.setRequestProperty("Authorization", "Bearer $token")
            cnx.setRequestProperty("Content-Type", "application/json")
            if (corpo != null) {
                cnx.doOutput = true
                // Kotlin's toByteArray() encodes the body as UTF-8.
                cnx.outputStream.use { it.write(corpo.toByteArray()) }
            }
            val status = cnx.responseCode
            // Non-2xx replies are read from errorStream, which can be null; the body then falls
            // back to "", so a 404 with no body gives (404, "").
            val texto = (if (status in 200..299) cnx.inputStream else cnx.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            cnx.disconnect()
            status to texto
        } catch (e: Exception) {
            0 to ""   // offline ou caiu
        }
}
