package soy.menesiano.sanpablo

import android.os.Looper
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
 * It answers once open: a phone lays its pages out before the network answers.
 */
class Backend : Dispatcher() {
    val server = MockWebServer()
    private val gate = CountDownLatch(1)
    val answers = mutableMapOf<String, MockResponse>()
    val requests = mutableListOf<RecordedRequest>()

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

    fun open() = gate.countDown()

    /** Starts MainActivity as the app does, with its pages laid out before any answer. */
    fun startMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { open() }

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
