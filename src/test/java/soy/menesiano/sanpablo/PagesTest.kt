/*
 * Checks each page's handling of a post, an empty list and a server error, as well as the home
 * menu's share, text size and About actions, the liturgy tabs, and the stored text size on shown
 * pages. Each test gets a fresh Backend, which answers stored posts by category id and an empty
 * list otherwise, so categories without a post show no_data.
 */
package soy.menesiano.sanpablo

import android.content.Intent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import soy.menesiano.sanpablo.activities.AboutActivity
import soy.menesiano.sanpablo.app.preferences

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val backend = Backend()

    /** A tapped link opens in the page's own WebView. */
    private fun tapLink(web: WebView) {
        // Returning true means the app handles the URL itself. The wait then sees it loaded in the
        // same WebView.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://site.example/otra/"))
        idleUntil { shadowOf(web).lastLoadedUrl == "http://site.example/otra/" }
    }

    /** The page loads the category's post; pulled, it shows no_data for an empty list, then the error for a 500. */
    private fun showsEachOutcome(position: Int, category: String) {
        // Stored before the start so the first request already gets the post.
        backend.post(category, "http://site.example/$category")
        val activity = backend.startMain()
        val page = activity.supportFragmentManager.fragments[position].requireView()
        val web = page.findViewById<WebView>(R.id.webView)
        val message = page.findViewById<TextView>(R.id.noDataText)
        idleUntil { web.visibility == View.VISIBLE }
        assertEquals("http://site.example/$category", shadowOf(web).lastLoadedUrl)
        tapLink(web)

        backend.answers[category] = MockResponse().setBody("[]")
        pull(page.findViewById(R.id.refreshLayout))
        idleUntil { message.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_data), message.text.toString())
        // The WebView is hidden once there is nothing to show.
        assertFalse(web.visibility == View.VISIBLE)

        // getPost passes a 500 on as a null post with code 500, and the page shows error_ocurred
        // for it.
        backend.answers[category] = MockResponse().setResponseCode(500)
        pull(page.findViewById(R.id.refreshLayout))
        idleUntil { message.visibility == View.VISIBLE && message.text == activity.getString(R.string.error_ocurred) }
        // One request at start plus one for each of the two pulls.
        assertEquals(3, backend.categoriesAsked().count { it == category })
    }

    @Test
    fun gospelShowsThePostOrTheEmptyOrErrorMessage() = showsEachOutcome(0, "1")

    @Test
    fun eventShowsThePostOrTheEmptyOrErrorMessage() = showsEachOutcome(1, "2")

    @Test
    fun homeMenuSharesTheCleanedPostTogglesTheTextSizeAndOpensAbout() {
        // The title carries an entity and the content carries a no-break space and a trailing
        // image, so the shared text exercises both decoding and trimming.
        backend.post("1", "http://site.example/1", "Lectura &amp; salmo", "<p>Texto&nbsp;del día</p><img src='x.png'/>")
        val activity = backend.startMain()
        val web = activity.supportFragmentManager.fragments[0].requireView().findViewById<WebView>(R.id.webView)
        // Share runs before the main looper has delivered the response, so there is no post yet
        // and the text is empty.
        shadowOf(activity).clickMenuItem(R.id.action_share)
        assertEquals("", shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        idleUntil { shadowOf(web).lastLoadedUrl != null }

        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The title and the cleaned content are joined by a blank line. The no-break space has
        // become a plain space, and the image has been trimmed from the end.
        assertEquals("Lectura & salmo\n\nTexto del día", send.getStringExtra(Intent.EXTRA_TEXT))

        // Each tap toggles the size between 2 (LARGER) and 1 (NORMAL) and stores the new value.
        shadowOf(activity).clickMenuItem(R.id.action_font_size)
        assertEquals(WebSettings.TextSize.LARGER, web.settings.textSize)
        assertEquals(2, preferences.fontSize)
        shadowOf(activity).clickMenuItem(R.id.action_font_size)
        assertEquals(WebSettings.TextSize.NORMAL, web.settings.textSize)
        assertEquals(1, preferences.fontSize)

        shadowOf(activity).clickMenuItem(R.id.action_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun liturgyShowsTheTabsWithPostsAndSwitchesAndRefreshesThem() {
        // Category "13" feeds the reflexiones tab, so only that tab gets a post.
        backend.post("13", "http://site.example/13")
        val activity = backend.startMain()
        val liturgy = activity.supportFragmentManager.fragments[2].requireView()
        val progress = listOf(R.id.progressBarL, R.id.progressBarV, R.id.progressBarSalmos,
            R.id.progressBarReflexiones, R.id.progressBarNovenas)
        idleUntil { progress.none { liturgy.visible(it) } }

        // The tab with a post is the one selected: its button, content and indicator show, and the
        // laudes content stays hidden.
        assertTrue(liturgy.visible(R.id.btnReflexiones) && liturgy.visible(R.id.contentReflexiones))
        assertTrue(liturgy.visible(R.id.indicatorReflexiones) && !liturgy.visible(R.id.contentLaudes))
        assertEquals("http://site.example/13", shadowOf(liturgy.findViewById<WebView>(R.id.webViewReflexiones)).lastLoadedUrl)
        tapLink(liturgy.findViewById(R.id.webViewReflexiones))
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        assertEquals(activity.getString(R.string.cat_reflexiones), navigation.menu.findItem(R.id.bottom_nav_liturgia).title.toString())
        // Laudes has no post, so its button is hidden and its text shows no_data.
        assertFalse(liturgy.visible(R.id.btnLaudes))
        assertEquals(activity.getString(R.string.no_data), liturgy.findViewById<TextView>(R.id.noDataTextL).text.toString())

        liturgy.findViewById<View>(R.id.btnSalmos).performClick()
        assertTrue(liturgy.visible(R.id.contentSalmos) && liturgy.visible(R.id.indicatorSalmos))
        assertFalse(liturgy.visible(R.id.contentReflexiones) || liturgy.visible(R.id.indicatorReflexiones))

        pull(liturgy.findViewById(R.id.refreshLayout))
        // The pull asks again for the liturgy's five categories, so those appear twice while "1"
        // and "2" appear once.
        idleUntil { backend.requests.size == 12 }
        assertEquals(listOf("1", "2", "6", "6", "8", "8", "11", "11", "13", "13", "15", "15"),
            backend.categoriesAsked().sortedBy { it.toInt() })
    }

    @Test
    fun shownPagesTakeTheStoredFontSize() {
        val activity = backend.startMain()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val webViews = all(activity.supportFragmentManager.fragments[2].requireView(), WebView::class.java)
        assertEquals(5, webViews.size)
        preferences.fontSize = 2
        // The size is applied when the page is shown, not when the preference changes, so the page
        // is shown only after the value is set.
        pager.currentItem = 2
        assertTrue(webViews.all { it.settings.textSize == WebSettings.TextSize.LARGER })
        preferences.fontSize = 1
        // Moving away and back shows the page again, so the new size is applied.
        pager.currentItem = 0
        pager.currentItem = 2
        assertTrue(webViews.all { it.settings.textSize == WebSettings.TextSize.NORMAL })
    }
}
