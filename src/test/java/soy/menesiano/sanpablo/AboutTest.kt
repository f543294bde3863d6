/*
 * Drives the About screen against a local backend in three rounds, each after the first started by
 * pulling the refresh layout. A stored page loads into the WebView, an empty list shows no_data,
 * and a stopped server shows error_ocurred.
 */
package soy.menesiano.sanpablo

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import soy.menesiano.sanpablo.activities.AboutActivity

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val backend = Backend()

    @Test
    fun aboutLoadsThePageOrShowsNoDataOrTheError() {
        backend.post("acerca-de", "http://site.example/acerca-de/")
        val about = backend.start(AboutActivity::class.java)
        val web = about.findViewById<WebView>(R.id.webView)
        val message = about.findViewById<TextView>(R.id.noDataText)
        idleUntil { web.visibility == View.VISIBLE }
        // single() also proves that the start sent exactly one request, and that it asked by slug.
        assertEquals("/wp-json/wp/v2/pages?slug=acerca-de", backend.requests.single().path)
        assertEquals("http://site.example/acerca-de/", shadowOf(web).lastLoadedUrl)

        backend.answers.clear()
        pull(about.findViewById(R.id.refreshLayout))
        idleUntil { message.visibility == View.VISIBLE }
        assertEquals(about.getString(R.string.no_data), message.text.toString())

        // With the server down no HTTP answer arrives, so the wait also checks the text, since the
        // message is still visible from the round before.
        backend.server.shutdown()
        pull(about.findViewById(R.id.refreshLayout))
        idleUntil { message.visibility == View.VISIBLE && message.text == about.getString(R.string.error_ocurred) }
    }
}
