/*
 * Shows the about page: it asks the API for a list of AcercaDe entries and loads the first entry's
 * link in a WebView. A progress bar, a message text and the WebView are switched by four state
 * methods, each of which sets the scroll view's fill mode and which views are visible. The loading
 * flag is set when a request starts and cleared by the ready, no-data and error states.
 * Pull-to-refresh only starts a new request while that flag is clear. The WebView's text size
 * comes from the stored font-size preference.
 */
package soy.menesiano.sanpablo.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import soy.menesiano.sanpablo.R
import soy.menesiano.sanpablo.Toolbar.ToolbarActivity
import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.models.AcercaDe
import soy.menesiano.sanpablo.retrofit.ApiAdapter
import soy.menesiano.sanpablo.retrofit.ApiService
import soy.menesiano.sanpablo.utils.fontSize

class AboutActivity : ToolbarActivity() {

    private lateinit var service: ApiService

    /**
     * Whether the WebView uses the larger text size; it is set by onCreate and again by
     * initFontSize.
     */
    private var big: Boolean = false
    /**
     * True from the start of a request until a ready, no-data or error state; it blocks repeated
     * refreshes.
     */
    private var loading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolBar = findViewById<Toolbar>(R.id.toolBarView)
        toolbarToLoad(toolBar)
        setTitle("")

        val webSettings = findViewById<WebView>(R.id.webView).settings
        big = fontSize()
        if(big) webSettings.textSize = WebSettings.TextSize.LARGER
        else webSettings.textSize = WebSettings.TextSize.NORMAL

        // The swipe spinner is hidden at once because the activity's own progress bar shows the
        // request.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            if(!loading) getAboutContent()
        }

        // The service must be assigned before getAboutContent, which runs on the next line and on
        // refresh.
        service = ApiAdapter().apiService
        // Runs after the fontSize() check above, so the preference decides the final text size.
        initFontSize()
        getAboutContent()

    }

    private fun initFontSize() {
        // A stored value of 1 or any negative value gives normal text, and any other value gives
        // larger text; for example, 2 sets big to true and LARGER.
        if (preferences.fontSize >= 0) {
            if (preferences.fontSize == 1) {
                big = false
                val webSettings = findViewById<WebView>(R.id.webView).settings
                webSettings.textSize = WebSettings.TextSize.NORMAL
            }
            else {
                big = true
                val webSettings = findViewById<WebView>(R.id.webView).settings
                webSettings.textSize = WebSettings.TextSize.LARGER
            }
        }
        else {
            big = false
            val webSettings = findViewById<WebView>(R.id.webView).settings
            webSettings.textSize = WebSettings.TextSize.NORMAL
        }
    }

    private fun getAboutContent() {
        loadingData()
        service.getAcercaDe().enqueue(object : Callback<List<AcercaDe>> {
            // A null body, which Retrofit returns for an unsuccessful response, and an empty list
            // both show the no-data message.
            override fun onResponse(call: Call<List<AcercaDe>>, response: Response<List<AcercaDe>>?) {
                val posts: List<AcercaDe>? =  response?.body()
                if(posts != null) if(posts.isNotEmpty()) setAboutData(posts) else noDataToShow()
                else noDataToShow()
            }
            override fun onFailure(call: Call<List<AcercaDe>>?, t: Throwable?) {
                t?.printStackTrace()
                errorOccurred()
            }
        })
    }

    /**
     * Only the first entry is used, so posts must not be empty; onResponse checks this. dataReady
     * here shows the WebView and clears loading before the page has finished loading.
     */
    private fun setAboutData(posts: List<AcercaDe>) {
        dataReady()
        loadWebView(posts[0].link)
    }

    /**
     * Installs a new client on every call, so repeated loads replace the earlier handlers.
     */
    fun loadWebView(url: String) {
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Every clicked link opens inside this WebView instead of leaving the app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if(url != null && view != null) view.loadUrl(url)
                return true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                dataReady()
                super.onPageFinished(view, url)
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Failures of subresources such as images are ignored, and only a failed main page
                // switches to the error message.
                if (request?.isForMainFrame == true) errorOccurred()
                super.onReceivedError(view, request, error)
            }
        }
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).isHorizontalScrollBarEnabled = false
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    private fun loadingData() {
        loading = true
        // The content is stretched to the scroll view's height while only the progress bar or a
        // message is visible.
        findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.noDataText).visibility = View.GONE
        findViewById<WebView>(R.id.webView).visibility = View.GONE
        findViewById<TextView>(R.id.noDataText).visibility = View.GONE
    }

    private fun dataReady() {
        // Filling is turned off so the WebView can scroll at its own height.
        findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<TextView>(R.id.noDataText).visibility = View.GONE
        findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        loading = false
    }

    private fun noDataToShow () {
        findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<WebView>(R.id.webView).visibility = View.GONE
        findViewById<TextView>(R.id.noDataText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.noDataText).text = getString(R.string.no_data)
        loading = false
    }

    private fun errorOccurred () {
        findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<WebView>(R.id.webView).visibility = View.GONE
        findViewById<TextView>(R.id.noDataText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.noDataText).text = getString(R.string.error_ocurred)
        loading = false
    }

}
