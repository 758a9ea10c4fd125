package br.com.veldario.metas

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun iniciar() = Local.iniciar(RuntimeEnvironment.getApplication())

    @Test
    fun abreOSite() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(BASE, shadowOf(web).lastLoadedUrl)
    }
}
