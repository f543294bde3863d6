/*
 * Runs the utils helpers directly. It covers the date window and label for a chosen day, HTML
 * cleaning, the larger-text rule, and what getPost publishes for an unknown category and for a
 * failed request.
 */
package soy.menesiano.sanpablo

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.models.Evangelio.EvangelioPostResult
import soy.menesiano.sanpablo.utils.RxBus
import soy.menesiano.sanpablo.utils.cleanHtml
import soy.menesiano.sanpablo.utils.fontSize
import soy.menesiano.sanpablo.utils.getPost
import soy.menesiano.sanpablo.utils.selectDateFn
import soy.menesiano.sanpablo.utils.trimImageFromHtml

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun aChosenDayStepsBackAcrossMonthsAndYearsAndIsTheLabel() {
        // 2024 is a leap year, so stepping back across the month lands on the 29th.
        val march = selectDateFn(2024, Calendar.MARCH, 1)
        assertEquals("2024-02-29T23:59:59", march.dateAfter)
        assertEquals("2024-03-01T23:59:59", march.dateBefore)
        assertEquals(SimpleDateFormat("dd MMM yyyy").format(GregorianCalendar(2024, Calendar.MARCH, 1).time), march.dateText)
        // In January, the step back also rolls the year back.
        val newYear = selectDateFn(2025, Calendar.JANUARY, 1)
        assertEquals("2024-12-31T23:59:59", newYear.dateAfter)
        assertEquals("2025-01-01T23:59:59", newYear.dateBefore)
    }

    @Test
    fun cleaningTrimsImagesAndNoBreakSpacesAtTheEndsAndKeepsTheText() {
        // Images and no-break spaces at both ends are trimmed, while the inner no-break space
        // becomes a plain space.
        assertEquals("Hola mundo", cleanHtml("<img src='a.png'/>&nbsp;<p>Hola&nbsp;mundo</p>&nbsp;<img src='b.png'/>"))
        // A string made only of spaces, image marks and no-break spaces trims to empty.
        assertEquals("", trimImageFromHtml(" \uFFFC\u00A0 "))
    }

    @Test
    fun largerTextOnlyWithAStoredSizeOtherThanOne() {
        // -1 stands for no stored size. 0 counts as larger, because only 1 is excluded.
        preferences.fontSize = -1
        assertFalse(fontSize())
        preferences.fontSize = 1
        assertFalse(fontSize())
        preferences.fontSize = 0
        assertTrue(fontSize())
        preferences.fontSize = 2
        assertTrue(fontSize())
    }

    @Test
    fun aFailedRequestPublishesCodeZeroAndAnUnknownCategoryNothing() {
        val events = mutableListOf<Any>()
        val listener = RxBus.listen(Any::class.java).subscribe { events.add(it) }
        val backend = Backend()
        // "99" is expected to match no stored category id, so the answer publishes nothing.
        getPost("2025-06-15T23:59:59", "2025-06-14T23:59:59", "99")
        idleUntil { backend.requests.size == 1 }
        // The sleep and one more idle give the response time to reach the main looper before the
        // check that nothing arrived.
        Thread.sleep(300)
        idleUntil { true }
        assertEquals(emptyList<Any>(), events)

        // With the server down the call fails, and once cat_evangelio is "1", onFailure publishes
        // code 0 as a gospel result.
        backend.server.shutdown()
        preferences.cat_evangelio = "1"
        getPost("2025-06-15T23:59:59", "2025-06-14T23:59:59", "1")
        idleUntil { events.isNotEmpty() }
        assertEquals(0, (events.single() as EvangelioPostResult).post.code)
        listener.dispose()
    }
}
