package br.com.veldario.metas

import android.content.Context
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.veldario.metas.stubs.Site
import br.com.veldario.metas.stubs.postarSenha

/** The stand-in site on this machine, BASE pointed at it before the app reads it. */
object Local {
    val site = Site(0, "senha").also {
        it.ligar()
        System.setProperty("metas.base", "http://127.0.0.1:${it.servidor.address.port}")
    }

    fun iniciar(c: Context) {
        site
        WorkManagerTestInitHelper.initializeTestWorkManager(c)
    }

    /** Logs in as a new user and gives the "sessao" cookie. */
    fun entrar(): String = postarSenha("senha").getHeaderField("Set-Cookie").substringBefore(";")
}
