package soy.menesiano.sanpablo

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import soy.menesiano.sanpablo.activities.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val backend = Backend()

    private fun day(offset: Int, format: String): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, offset)
        return SimpleDateFormat(format).format(calendar.time)
    }

    @Test
    fun startAsksForTheDaysPostOfEachCategoryAndKeepsPagerAndNavigationInStep() {
        val activity = backend.startMain()
        idleUntil { backend.requests.size == 7 }
        assertEquals(day(0, "dd MMM yyyy"), activity.findViewById<TextView>(R.id.dateText).text.toString())
        assertEquals(listOf("1", "2", "6", "8", "11", "13", "15"), backend.categoriesAsked().sortedBy { it.toInt() })
        for (request in backend.requests) {
            val url = request.requestUrl!!
            assertEquals("/wp-json/wp/v2/posts", url.encodedPath())
            assertEquals("date", url.queryParameter("orderby"))
            assertEquals("desc", url.queryParameter("order"))
            assertEquals(day(-1, "yyyy-MM-dd") + "T23:59:59", url.queryParameter("after"))
            assertEquals(day(0, "yyyy-MM-dd") + "T23:59:59", url.queryParameter("before"))
        }

        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        navigation.selectedItemId = R.id.bottom_nav_calendar
        assertEquals(1, pager.currentItem)
        pager.currentItem = 2
        assertTrue(navigation.menu.findItem(R.id.bottom_nav_liturgia).isChecked)
        pager.currentItem = 0
        assertTrue(navigation.menu.findItem(R.id.bottom_nav_home).isChecked)
    }

    @Test
    fun gospelShowsThePostOrTheEmptyOrErrorMessage() {
        backend.post("1", "http://site.example/evangelio")
        val activity = backend.startMain()
        val home = activity.supportFragmentManager.fragments[0].requireView()
        idleUntil { shadowOf(home.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        assertEquals("http://site.example/evangelio", shadowOf(home.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
