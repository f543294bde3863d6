package soy.menesiano.sanpablo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import soy.menesiano.sanpablo.activities.MainActivity
import soy.menesiano.sanpablo.app.preferences

/**
 * A local WordPress REST API for the app: each category id, or the `acerca-de` slug, gets the
 * answer stored under it, and an empty list otherwise. Its URL is stored as the app's base URL.
 */
class Backend : Dispatcher() {
    val server = MockWebServer()
    val answers = mutableMapOf<String, MockResponse>()
    val requests = mutableListOf<RecordedRequest>()
    @Volatile
    private var gate = CountDownLatch(0)

    init {
        server.dispatcher = this
        preferences.baseUrl = server.url("/").toString()
        preferences.fontSize = -1
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        synchronized(requests) { requests.add(request) }
        gate.await(10, TimeUnit.SECONDS)
        val url = request.requestUrl!!
        val key = url.queryParameter("categories") ?: url.queryParameter("slug")
        return answers[key] ?: MockResponse().setBody("[]")
    }

    /**
     * Starts an activity as the app does: its pages are laid out before the network answers, and
     * their WebViews finish loading each page, as a phone's do.
     */
    fun <T : Activity> start(type: Class<T>): T {
        gate = CountDownLatch(1)
        val activity = Robolectric.buildActivity(type).setup().get()
        all(activity.window.decorView, WebView::class.java).forEach {
            shadowOf(it).performSuccessfulPageLoadClientCallbacks()
        }
        gate.countDown()
        return activity
    }

    fun startMain(): MainActivity = start(MainActivity::class.java)

    fun post(key: String, link: String, title: String = "Título", content: String = "<p>Texto</p>") {
        answers[key] = MockResponse().setBody(
            """[{"id":1,"title":{"rendered":"$title"},"content":{"rendered":"$content"},"link":"$link"}]"""
        )
    }

    fun categoriesAsked(): List<String> =
        synchronized(requests) { requests.mapNotNull { it.requestUrl!!.queryParameter("categories") } }
}

/** Runs the main looper, where Retrofit answers, until the condition holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

fun <T : View> all(root: View, type: Class<T>): List<T> = when {
    type.isInstance(root) -> listOf(type.cast(root)!!)
    root is ViewGroup -> (0 until root.childCount).flatMap { all(root.getChildAt(it), type) }
    else -> emptyList()
}

/** Pulls the layout down, as a finger does: its refresh listener runs. */
fun pull(layout: SwipeRefreshLayout) {
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
