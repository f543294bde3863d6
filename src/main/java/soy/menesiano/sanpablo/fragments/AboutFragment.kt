/*
 * Shows the about page: it fetches a list of AcercaDe items and loads the first item's link into a
 * WebView. A fetch starts when the view is created and on each swipe-to-refresh. It ends in one of
 * three states, page shown, no data or error, and each state is set by a helper that hides the
 * other views. The view, the service and the loading flag live at file level, so the helpers and
 * callbacks share them.
 */
package soy.menesiano.sanpablo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import soy.menesiano.sanpablo.R
import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.models.AcercaDe
import soy.menesiano.sanpablo.retrofit.ApiAdapter
import soy.menesiano.sanpablo.retrofit.ApiService
import soy.menesiano.sanpablo.utils.fontSize

/**
 * File-level, so every AboutFragment instance shares it; reading it before onCreateView assigns it
 * throws UninitializedPropertyAccessException.
 */
private lateinit var _view:View

// escala del texto: big (true) o small (false)
private var big = false

// verdadero si está cargando data, para evitar llamados simultáneos
private var loading = false

// para invocar al api service de forma global
private lateinit var service: ApiService

@Suppress("DEPRECATION")
/**
 * A simple [Fragment] subclass.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflamos la vista para este fragmento.
        _view = inflater.inflate(R.layout.fragment_about, container, false)

        // Alistar tamaño de texto para el webview.
        val webSettings = _view.findViewById<WebView>(R.id.webView).settings

        // fontSize() picks the starting scale; setUserVisibleHint may change it later from the
        // stored preference.
        if (fontSize()) {
            big = true
            webSettings.textSize = WebSettings.TextSize.LARGER
        } else {
            big = false
            webSettings.textSize = WebSettings.TextSize.NORMAL

        }
        // The swipe indicator is cleared at once because the fragment's own progress bar shows
        // loading; refreshes are dropped while a request is in flight.
        _view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            _view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            if (!loading) getAboutContent()
        }
        // Must be assigned before getAboutContent, which uses it right away.
        service = ApiAdapter().apiService
        getAboutContent()
        return _view
    }

    /**
     * This reads _view, so it does nothing until onCreateView has run for this fragment.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Revisar tamaño del texto.
        if (isVisibleToUser && view != null) {
            // A stored 1 gives normal text, any other value of 0 or more gives larger, and a
            // negative value gives normal; for example, 2 gives LARGER and -1 gives NORMAL.
            if (preferences.fontSize >= 0) {
                if (preferences.fontSize == 1) {
                    big = false
                    val webSettings = _view.findViewById<WebView>(R.id.webView).settings
                    webSettings.textSize = WebSettings.TextSize.NORMAL
                }
                else {
                    big = true
                    val webSettings = _view.findViewById<WebView>(R.id.webView).settings
                    webSettings.textSize = WebSettings.TextSize.LARGER
                }
            }  else {
                big = false
                val webSettings = _view.findViewById<WebView>(R.id.webView).settings
                webSettings.textSize = WebSettings.TextSize.NORMAL
            }
        }

    }

    /**
     * Switches to the loading state first, then enqueues the call, so the callbacks run later on
     * the main thread.
     */
    private fun getAboutContent() {
        loadingData()
        service.getAcercaDe().enqueue(object : Callback<List<AcercaDe>> {

            override fun onResponse(call: Call<List<AcercaDe>>?, response: Response<List<AcercaDe>>?) {
                // A fragment that has left its activity has no views or strings to update.
                if (!isAdded) return
                // Retrofit gives a null body for non-2xx responses, so an HTTP error and an empty
                // list both end in the no-data state.
                val myData = response?.body()
                if (myData != null ) {
                    if (myData.isNotEmpty()) {
                        setAboutData(myData)
                    } else
                        noDataToShow()
                }  else
                    noDataToShow()
            }

            // Network or parsing failures land here; the trace is printed even after the fragment
            // has detached.
            override fun onFailure(call: Call<List<AcercaDe>>?, t: Throwable?) {
                t?.printStackTrace()
                if (!isAdded) return
                errorOccurred()
            }
        })
    }

    /**
     * The caller guarantees that posts is non-empty; only the first item's link is loaded.
     */
    private fun setAboutData(posts: List<AcercaDe>) {
        dataReady()
        loadWebView(posts[0].link)
    }

    fun loadWebView(url:String){
        _view.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Returning true stops the WebView's default handling; the link is posted back to this
            // same WebView so navigation stays inside it.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    val loadUrl = Runnable { view?.loadUrl(url) }
                    view?.post(loadUrl)
                }
                return true
            }


            // Después de terminar de cargar la página en el WebView
            // se oculta la progressBar.
            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs for every finished page load, including links followed later, and puts the
                // view back in the shown state.
                dataReady()
                super.onPageFinished(view, url)
            }

            // This fires for failed sub-resources as well as the main page; only the page hides
            // the WebView.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true) errorOccurred()
                super.onReceivedError(view, request, error)
            }
        }

        _view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        _view.findViewById<WebView>(R.id.webView).isHorizontalScrollBarEnabled = false
        _view.findViewById<WebView>(R.id.webView).loadUrl(url)
    }


    /**
     * Sets loading first so refreshes are ignored until one of the ending helpers below clears it.
     */
    private fun loadingData() {
        loading = true
        // fillViewport stretches the content to the screen height so the progress bar fills the
        // area.
        _view.findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataText).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webView).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataText).visibility = View.GONE
    }

    /**
     * Also called from setAboutData before the page loads, so the WebView shows and loading clears
     * once the URL is handed over.
     */
    private fun dataReady() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = false
        _view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataText).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        loading = false
    }

    /**
     * Used for a null body or an empty list; getString needs the fragment attached, which the
     * callbacks check first.
     */
    private fun noDataToShow() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webView).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataText).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataText).text = getString(R.string.no_data)
        loading = false
    }

    /**
     * Reached from onFailure and from main-frame WebView errors; it uses the same layout as
     * noDataToShow but shows the error text.
     */
    private fun errorOccurred() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollView).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webView).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataText).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataText).text = getString(R.string.error_ocurred)
        loading = false
    }

}
