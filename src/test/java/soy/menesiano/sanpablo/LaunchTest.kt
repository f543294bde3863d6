/*
 * Follows a cold start. Splash writes its settings over whatever was stored and opens MainActivity
 * after a delay, and MainActivity then comes up with its three pages and today's date.
 */
package soy.menesiano.sanpablo

import android.content.Intent
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import soy.menesiano.sanpablo.activities.MainActivity
import soy.menesiano.sanpablo.activities.Splash
import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.fragments.CalendarFragment
import soy.menesiano.sanpablo.fragments.HomeFragment
import soy.menesiano.sanpablo.fragments.LiturgyFragment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashStoresTheSettingsAndOpensMainActivityAfterItsDelay() {
        // Other values are stored first, so the asserts below prove that Splash overwrites them.
        preferences.baseUrl = "http://other.example/"
        preferences.cat_evangelio = "99"
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertEquals("https://app-backend.example/aplicacion/", preferences.baseUrl)
        assertEquals("1", preferences.cat_evangelio)
        assertEquals("2", preferences.cat_evento)

        // Nothing has started at 2400 ms, but an activity has started by 2500 ms, which pins the
        // delay between the two.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)

        // Built only for its side effect. It points the base URL at the local server and stores a
        // font size of -1, so MainActivity's requests stay local.
        Backend()
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(listOf(HomeFragment::class.java, CalendarFragment::class.java, LiturgyFragment::class.java),
            main.supportFragmentManager.fragments.map { it.javaClass })
        // Uses the same "dd MMM yyyy" form and default locale as the label from initDateFn.
        assertEquals(SimpleDateFormat("dd MMM yyyy").format(Date()), main.findViewById<TextView>(R.id.dateText).text.toString())
    }
}
