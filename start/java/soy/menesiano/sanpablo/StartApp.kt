/*
 * Runs the app's start-up under Robolectric and reports what the main screen shows. It launches
 * the launcher activity, advances the main looper 2.5 seconds, then builds whichever activity that
 * one started. It finishes pending WebView loads, waits for progress bars to hide, and rethrows
 * the first RxJava error. It then prints the date, the bottom navigation and each page's state,
 * and draws the screen to a PNG.
 */
package soy.menesiano.sanpablo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start (`mvn -Pstart test`, after stubs/wordpress/start): launches the app's launcher
 * activity as a phone does, against the local site, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Filled by RxJava's global error handler, so errors that would otherwise only be logged fail
     * the test after the wait.
     */
    private val errors = mutableListOf<Throwable>()

    @Test
    fun start() {
        // Installed before any activity is built, so errors raised during setup are collected too.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get()
        // Moves the looper clock forward so that delayed posts from the first activity, such as a
        // timed switch to the next screen, run before nextStartedActivity is read.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(activityClass(next), next).setup().get()
        val decor = main.window.decorView
        // A phone's WebView finishes loading each page, those asked for during start-up too.
        views(decor, WebView::class.java).forEach { web ->
            shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            // Also sends onPageFinished for the last loaded URL, so a client that reacts to that
            // event sees it.
            shadowOf(web).lastLoadedUrl?.let { shadowOf(web).webViewClient?.onPageFinished(web, it) }
        }

        // Collected once, so progress bars added after this point are not watched.
        val progress = views(decor, android.widget.ProgressBar::class.java)
        val end = System.currentTimeMillis() + 20_000
        // Stops when no collected bar is visible or after 20 seconds. Sleeping between idles gives
        // background threads time to post their results.
        while (System.currentTimeMillis() < end && progress.any { it.visibility == View.VISIBLE }) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        // One last idle runs tasks posted after the final check.
        ShadowLooper.idleMainLooper()
        errors.firstOrNull()?.let { throw it }

        println("Date: " + main.findViewById<TextView>(R.id.dateText).text)
        val menu = main.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu
        println("Bottom navigation: " + (0 until menu.size()).joinToString("  ") {
            // The checked item is bracketed, e.g. "[Home]  Calendar".
            menu.getItem(it).run { if (isChecked) "[$title]" else "$title" }
        })
        // Relies on fragment order: index 0 is home, 1 is calendar and 2 is liturgy.
        val pages = main.supportFragmentManager.fragments
        println("Home: " + page(pages[0].requireView(), R.id.noDataText, R.id.webView))
        println("Calendar: " + page(pages[1].requireView(), R.id.noDataText, R.id.webView))
        val liturgy = pages[2].requireView()
        listOf(
            Tab("Laudes", R.id.btnLaudes, R.id.contentLaudes, R.id.noDataTextL, R.id.webViewL),
            Tab("Vísperas", R.id.btnVisperas, R.id.contentVisperas, R.id.noDataTextV, R.id.webViewV),
            Tab("Salmos", R.id.btnSalmos, R.id.contentSalmos, R.id.noDataTextSalmos, R.id.webViewSalmos),
            Tab("Reflexiones", R.id.btnReflexiones, R.id.contentReflexiones, R.id.noDataTextReflexiones, R.id.webViewReflexiones),
            Tab("Novena", R.id.btnNovenas, R.id.contentNovenas, R.id.noDataTextNovenas, R.id.webViewNovenas),
        ).forEach { tab ->
            val button = if (liturgy.findViewById<View>(tab.button).visibility == View.VISIBLE) "button shown" else "button hidden"
            val onScreen = if (liturgy.findViewById<View>(tab.content).visibility == View.VISIBLE) ", on screen" else ""
            println("Liturgy ${tab.name} ($button$onScreen): " + page(liturgy, tab.message, tab.webView))
        }

        // createBitmap throws if the decor view was never laid out to a nonzero size.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality value of
        // 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }

    /**
     * Holds the view ids for one liturgy tab: its button, content, message and WebView.
     */
    private class Tab(val name: String, val button: Int, val content: Int, val message: Int, val webView: Int)

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<AppCompatActivity>

    /** What a page shows: its message, the URL its WebView loaded, or that it is still loading. */
    private fun page(root: View, message: Int, webView: Int): String {
        val text = root.findViewById<TextView>(message)
        val web = root.findViewById<WebView>(webView)
        /**
         * A visible message takes precedence over a visible WebView. If both are hidden, the
         * result is "loading", followed by the URL if one was loaded.
         */
        return when {
            text.visibility == View.VISIBLE -> "message \"${text.text}\""
            web.visibility == View.VISIBLE -> "page " + shadowOf(web).lastLoadedUrl
            else -> "loading" + (shadowOf(web).lastLoadedUrl?.let { " $it" } ?: "")
        }
    }

    /**
     * Searches depth-first and stops descending at a match, so a matching view nested inside
     * another match is not returned.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root))
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }
}
