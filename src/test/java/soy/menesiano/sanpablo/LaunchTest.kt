package soy.menesiano.sanpablo

import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashStoresTheSettingsAndOpensMainActivityAfterItsDelay() {
        preferences.baseUrl = "http://other.example/"
        preferences.cat_evangelio = "99"
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertEquals("http://app-backend.example/aplicacion/", preferences.baseUrl)
        assertEquals("1", preferences.cat_evangelio)
        assertEquals("2", preferences.cat_evento)

        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }
}
