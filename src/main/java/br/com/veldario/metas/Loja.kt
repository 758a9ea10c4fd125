/*
 * Keeps the login token, the last summary and a queue in one private SharedPreferences file named
 * metas, with the summary and queue stored as JSON text. Saves use apply, so they are written
 * asynchronously.
 */
package br.com.veldario.metas

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Loja {
    private fun prefs(c: Context) = c.getSharedPreferences("metas", Context.MODE_PRIVATE)

    fun token(c: Context): String? = prefs(c).getString("token", null)

    fun salvarToken(c: Context, t: String?) =
        prefs(c).edit().apply {
            // A null token removes the key, so token() returns null again.
            if (t == null) remove("token") else putString("token", t)
        }.apply()

    /**
     * A missing or unparsable stored summary both yield null.
     */
    fun resumo(c: Context): JSONObject? =
        prefs(c).getString("resumo", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun salvarResumo(c: Context, r: JSONObject) =
        prefs(c).edit().putString("resumo", r.toString()).apply()

    fun fila(c: Context): JSONArray =
        JSONArray(prefs(c).getString("fila", "[]"))

    fun salvarFila(c: Context, f: JSONArray) =
        prefs(c).edit().putString("fila", f.toString()).apply()
}
