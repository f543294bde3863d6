/*
 * Checks MainActivity's shared controls against a local backend: the date label and the seven
 * category requests, the bottom navigation kept in step with the pager, the date picker that
 * re-queries every page, full-screen and landscape modes undone by back, and a relaunch after
 * back. assertWindows reads the newest entries of Backend's request log, so each test first waits
 * for the expected request count.
 */
package soy.menesiano.sanpablo

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.plugins.RxJavaPlugins
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import soy.menesiano.sanpablo.activities.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val backend = Backend()

    /**
     * Uses the default zone and locale, as initDateFn does, so an offset of -1 gives the lower
     * bound of today's window.
     */
    private fun day(offset: Int, format: String): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, offset)
        return SimpleDateFormat(format).format(calendar.time)
    }

    /**
     * Takes only the last requests, because later steps add to earlier ones. Ids are sorted as
     * numbers so the check doesn't depend on arrival order, and because string order would put
     * "11" before "2".
     */
    private fun assertWindows(after: String, before: String, requests: Int) {
        val asked = backend.requests.takeLast(requests)
        assertEquals(listOf("1", "2", "6", "8", "11", "13", "15"),
            asked.map { it.requestUrl!!.queryParameter("categories")!! }.sortedBy { it.toInt() })
        for (request in asked) {
            val url = request.requestUrl!!
            assertEquals("/wp-json/wp/v2/posts", url.encodedPath())
            assertEquals("date", url.queryParameter("orderby"))
            assertEquals("desc", url.queryParameter("order"))
            assertEquals(after, url.queryParameter("after"))
            assertEquals(before, url.queryParameter("before"))
        }
    }

    @Test
    fun startAsksForTheDaysPostOfEachCategoryAndKeepsPagerAndNavigationInStep() {
        val activity = backend.startMain()
        idleUntil { backend.requests.size == 7 }
        assertEquals(day(0, "dd MMM yyyy"), activity.findViewById<TextView>(R.id.dateText).text.toString())
        // after is yesterday at 23:59:59 and before is today at 23:59:59.
        assertWindows(day(-1, "yyyy-MM-dd") + "T23:59:59", day(0, "yyyy-MM-dd") + "T23:59:59", 7)

        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Both directions are checked. A navigation pick moves the pager, and a pager move checks
        // the matching item and unchecks the others.
        navigation.selectedItemId = R.id.bottom_nav_calendar
        assertEquals(1, pager.currentItem)
        navigation.selectedItemId = R.id.bottom_nav_liturgia
        assertEquals(2, pager.currentItem)
        pager.currentItem = 0
        assertTrue(navigation.menu.findItem(R.id.bottom_nav_home).isChecked)
        pager.currentItem = 1
        assertTrue(navigation.menu.findItem(R.id.bottom_nav_calendar).isChecked)
        assertFalse(navigation.menu.findItem(R.id.bottom_nav_home).isChecked)
    }

    @Test
    fun choosingADayAsksForItsPostsAndPutsEveryPageBackToLoading() {
        val activity = backend.startMain()
        val pages = activity.supportFragmentManager.fragments.map { it.requireView() }
        // Waits for the first load to finish on the home page and the novena tab, so their
        // progress bars showing again below must come from the date change.
        idleUntil { !pages[0].visible(R.id.progressBar) && !pages[2].visible(R.id.progressBarNovenas) }

        activity.findViewById<android.view.View>(R.id.dateLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The minimum is fixed. The maximum must lie no more than 604,800,000 ms (seven days)
        // after now, with some slack below it for the test's own running time.
        assertEquals(1420081200000, dialog.datePicker.minDate)
        assertTrue(dialog.datePicker.maxDate - System.currentTimeMillis() in 604_000_000L..604_800_000L)
        dialog.updateDate(2025, Calendar.JUNE, 15)
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE)

        val label = SimpleDateFormat("dd MMM yyyy").format(GregorianCalendar(2025, Calendar.JUNE, 15).time)
        assertEquals(label, activity.findViewById<TextView>(R.id.dateText).text.toString())
        assertTrue(pages[0].visible(R.id.progressBar) && pages[1].visible(R.id.progressBar))
        for (id in listOf(R.id.progressBarL, R.id.progressBarV, R.id.progressBarSalmos,
                R.id.progressBarReflexiones, R.id.progressBarNovenas)) {
            assertTrue(pages[2].visible(id))
        }
        // Seven new requests on top of the seven from the start.
        idleUntil { backend.requests.size == 14 }
        // selectDateFn steps back one day, so the chosen day's window opens at the end of the day
        // before.
        assertWindows("2025-06-14T23:59:59", "2025-06-15T23:59:59", 7)
    }

    @Test
    fun fullScreenHidesTheBarsUntilBackAndLandscapeHidesToolbarAndDateUntilBack() {
        val activity = backend.startMain()
        // Page 2 holds the tab bar, which full screen also hides.
        val tabs = activity.supportFragmentManager.fragments[2].requireView()
        val bars = listOf(R.id.toolBarView, R.id.dateLayout, R.id.bottomNavigation)
        shadowOf(activity).clickMenuItem(R.id.action_fullscreen)
        assertTrue(bars.none { activity.window.decorView.visible(it) })
        assertFalse(tabs.visible(R.id.tabsLayout))

        // In full screen, back leaves the mode instead of finishing the activity. The same holds
        // for landscape below.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(bars.all { activity.window.decorView.visible(it) })
        assertTrue(tabs.visible(R.id.tabsLayout))

        val turned = Configuration(activity.resources.configuration)
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE
        activity.onConfigurationChanged(turned)
        assertFalse(activity.window.decorView.visible(R.id.toolBarView) || activity.window.decorView.visible(R.id.dateLayout))
        assertTrue(activity.window.decorView.visible(R.id.bottomNavigation))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(bars.all { activity.window.decorView.visible(it) })

        // Landscape again hides the toolbar and date, and then portrait alone brings every bar
        // back without back.
        activity.onConfigurationChanged(turned)
        turned.orientation = Configuration.ORIENTATION_PORTRAIT
        activity.onConfigurationChanged(turned)
        assertTrue(bars.all { activity.window.decorView.visible(it) })
    }

    @Test
    fun aLaunchAfterLeavingWithBackGetsItsPostsWithoutAnError() {
        val errors = mutableListOf<Throwable>()
        // Collects whatever RxJava routes to its global handler. The reset in finally keeps this
        // handler out of other tests.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            // Built directly rather than through Backend.start, so its requests are not held at
            // the gate. The backend field already points them at the local server.
            val first = Robolectric.buildActivity(MainActivity::class.java).setup()
            first.get().onBackPressed()
            assertTrue(first.get().isFinishing)
            first.pause().stop().destroy()

            val liturgy = backend.startMain().supportFragmentManager.fragments[2].requireView()
            val messages = listOf(R.id.noDataTextL, R.id.noDataTextV, R.id.noDataTextSalmos,
                R.id.noDataTextReflexiones, R.id.noDataTextNovenas)
            // The count of 14 includes the first launch's seven requests. The five liturgy
            // messages show once the empty answers reach the second activity.
            idleUntil { backend.requests.size == 14 && messages.all { liturgy.visible(it) } }
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
