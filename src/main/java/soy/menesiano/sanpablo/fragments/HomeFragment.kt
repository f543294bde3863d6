/*
 * Shows a fetched post inside a WebView and switches one layout between four states: loading, page
 * shown, no data and error. Results arrive through two RxBus subscriptions made in onCreateView
 * and disposed in onDestroyView. A 200 result with a post loads the post's link, and the page
 * finishing or the main frame failing ends the loading state. The loading flag keeps
 * pull-to-refresh from starting a second load while one is pending. The toolbar menu shares the
 * cleaned post text, toggles text size, and hands fullscreen and about to MainActivity.
 */
package soy.menesiano.sanpablo.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_home.view.*

import soy.menesiano.sanpablo.R
import soy.menesiano.sanpablo.activities.MainActivity
import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.models.Evangelio.EvangelioPostResult
import soy.menesiano.sanpablo.models.LoadingResult
import soy.menesiano.sanpablo.retrofit.ApiAdapter
import soy.menesiano.sanpablo.retrofit.ApiService
import soy.menesiano.sanpablo.utils.cleanHtml
import soy.menesiano.sanpablo.utils.fontSize
import soy.menesiano.sanpablo.utils.RxBus

class HomeFragment : Fragment() {
    /**
     * Plain text of the last post's title and body with a blank line between them; it stays empty
     * until a 200 result with a post arrives, so sharing before that sends an empty string.
     */
    private var textToSend = ""
    /**
     * Mirrors the WebView text size, true meaning LARGER; changeFontSize flips it together with
     * the setting.
     */
    private var big = false
    private lateinit var _view: View
    /**
     * True from loadingData until dataReady, noDataToShow or errorOccurred runs; pull-to-refresh
     * is ignored while it is set.
     */
    private var loading = false
    private lateinit var postBusListener: Disposable
    private lateinit var loadingBusListener: Disposable
    private lateinit var service: ApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_home, container, false)
        val webSettings = _view.webView.settings
        // The initial size and big are set together so that the first menu toggle switches to the
        // other size.
        if (fontSize()) {
            big = true
            webSettings.textSize = WebSettings.TextSize.LARGER
        } else {
            big = false
            webSettings.textSize = WebSettings.TextSize.NORMAL
        }

        _view.refreshLayout.setOnRefreshListener {
            // The swipe spinner is hidden at once, because progress is shown by progressBar
            // through loadingData instead.
            _view.refreshLayout.isRefreshing = false
            if (!loading) {
                loadingData()
                (activity as MainActivity).refreshData(1)
            }
        }

        service = ApiAdapter().apiService

        subscribeEventBusPost()
        subscribeEventBusLoading()
        // The view starts in the loading state and stays there until a bus result or a page event
        // changes it.
        loadingData()

        return _view
    }

    fun loadWebView(url: String) {

        _view.webView.webViewClient = object : WebViewClient() {
            // Links inside the page open in this WebView
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The load is posted to the view's message queue instead of running inside the
                // callback, and returning true stops WebView from handling the URL itself.
                url?.let {
                    val runnable = Runnable {
                        view?.loadUrl(it)
                    }
                    view?.post(runnable)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // This fires for each completed load, including links followed through
                // shouldOverrideUrlLoading, and each call reveals the WebView.
                dataReady()
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // This overload is called for subresources as well as the main page; only a failed
                // page replaces it with the error message.
                if (request?.isForMainFrame == true) errorOccurred()
                super.onReceivedError(view, request, error)
            }
        }
        // Settings are applied before loadUrl so that the first page already gets them.
        _view.webView.settings.javaScriptEnabled = true



        _view.webView.isHorizontalScrollBarEnabled = false
        _view.webView.loadUrl(url)
    }

    fun loadingData() {
        loading = true
        // setFillViewport(true) stretches the content to the scroll view's height while no page is
        // shown.
        _view.nestedScrollView.setFillViewport(true)
        _view.progressBar.visibility = View.VISIBLE

        _view.noDataText.visibility = View.GONE
        _view.webView.visibility = View.GONE
        _view.noDataText.visibility = View.GONE
    }

    private fun dataReady() {
        _view.nestedScrollView.setFillViewport(false)

        _view.progressBar.visibility = View.GONE

        _view.noDataText.visibility = View.GONE
        _view.webView.visibility = View.VISIBLE


        loading = false
    }

    private fun noDataToShow() {
        _view.nestedScrollView.setFillViewport(true)

        _view.progressBar.visibility = View.GONE

        _view.webView.visibility = View.GONE

        _view.noDataText.visibility = View.VISIBLE
        _view.noDataText.text = getString(R.string.no_data)

        loading = false
    }

    private fun errorOccurred() {
        _view.nestedScrollView.setFillViewport(true)

        _view.progressBar.visibility = View.GONE

        _view.webView.visibility = View.GONE

        _view.noDataText.visibility = View.VISIBLE
        _view.noDataText.text = getString(R.string.error_ocurred)

        loading = false
    }

    private fun subscribeEventBusPost() {
        postBusListener = RxBus.listen(EvangelioPostResult::class.java).subscribe { res ->
            when (res.post.code) {
                200 -> {
                    val post = res.post.post
                    post?.let {
                        textToSend = cleanHtml(it.title.rendered) + "\n\n" + cleanHtml(it.content.rendered)
                        // The view stays in the loading state until the WebView finishes or fails
                        // this page.
                        loadWebView(it.link)
                    } ?: noDataToShow()


                }

                else -> {
                    errorOccurred()
                }
            }

        }
    }

    private fun subscribeEventBusLoading() {
        // Any LoadingResult event, whatever its content, resets the view to loading.
        loadingBusListener = RxBus.listen(LoadingResult::class.java).subscribe { res ->
            loadingData()
        }
    }

    override fun onDestroyView() {
        // Disposing here stops bus events from reaching _view after the view is destroyed.
        postBusListener.dispose()
        loadingBusListener.dispose()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> shareContent()
            R.id.action_fullscreen -> changeFullScreenMode()
            R.id.action_about -> goToAbout()
            R.id.action_font_size -> changeFontSize()
        }
        // Returning false for every item, handled or not, lets normal menu processing continue
        // after this method.
        return false
    }

    private fun changeFontSize() {
        if (big) {
            big = false
            _view.webView.settings.textSize = WebSettings.TextSize.NORMAL
            // The preference stores 1 for normal text and 2 for larger text.
            preferences.fontSize = 1
        } else {
            big = true
            _view.webView.settings.textSize = WebSettings.TextSize.LARGER
            preferences.fontSize = 2
        }
    }

    private fun changeFullScreenMode() {
        (activity as MainActivity).toggleHeaderFooter()
    }

    private fun shareContent() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend)
        // A chooser lets the user pick the target app each time, and the text is whatever the last
        // post produced.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_to)))
    }

    private fun goToAbout() {
        (activity as MainActivity).initAboutActivity()
    }

}
