/*
 * Shows a calendar page in a WebView inside a pull-to-refresh scroll view, switching between four
 * screens: loading spinner, loaded page, no-data text and error text. Content arrives over RxBus:
 * an EventPostResult supplies a link that is loaded into the WebView, and a LoadingResult puts the
 * screen back into its loading state. All state lives in private top-level variables, so it is
 * shared by every instance of the fragment. onCreateView must run first, since it sets _view and
 * creates the bus subscriptions that onDestroyView disposes.
 */
package soy.menesiano.sanpablo.fragments

import android.os.Bundle
import android.os.Handler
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

import kotlinx.android.synthetic.main.fragment_calendar.view.*

import soy.menesiano.sanpablo.R
import soy.menesiano.sanpablo.activities.MainActivity
import soy.menesiano.sanpablo.models.Calendario.EventPostResult
import soy.menesiano.sanpablo.models.LoadingResult
import soy.menesiano.sanpablo.retrofit.ApiAdapter
import soy.menesiano.sanpablo.retrofit.ApiService
import soy.menesiano.sanpablo.utils.fontSize
import soy.menesiano.sanpablo.utils.RxBus

/**
 * Set in onCreateView; any earlier use throws UninitializedPropertyAccessException, and being
 * top-level, it holds whichever fragment view was inflated last.
 */
private lateinit var _view:View

private var date_after:String?=null
private var date_before:String?=null

/**
 * Set by loadingData and cleared by each of dataReady, noDataToShow and errorOccurred; the refresh
 * listener checks it so a swipe during a load does nothing.
 */
private var loading = false
private var service: ApiService? = null

private lateinit var postBusListener: Disposable
private lateinit var loadingBusListener: Disposable

class CalendarFragment : Fragment(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _view = inflater.inflate(R.layout.fragment_calendar, container, false)
        // The same text-size choice is repeated in setUserVisibleHint, so a change to fontSize()
        // takes effect when the tab becomes visible again.
        _view.webView.settings.run {
            if (fontSize()) {
                this.textSize = WebSettings.TextSize.LARGER
            } else {
                this.textSize = WebSettings.TextSize.NORMAL
            }
        }
        service = ApiAdapter().apiService
        _view.nestedScrollView.viewTreeObserver.addOnScrollChangedListener {
            val scrollY = _view.nestedScrollView.scrollY
            if(scrollY!=0) {
                (activity as MainActivity).apply {
                    if (isLandscape() && scrollY > 200)
                        Handler().postDelayed({},500)
                }
            }
        }
        _view.refreshLayout.setOnRefreshListener {
            // The swipe indicator is hidden at once because progress is shown by the fragment's
            // own progressBar instead.
            _view.refreshLayout.isRefreshing = false
            if(!loading) {
                loadingData()
                (activity as MainActivity).refreshData(2)
            }
        }
        subscribeEventBusPost()
        subscribeEventBusLoading()
        // Starts in the loading state, so the spinner stays up until the bus delivers a post
        // result.
        loadingData()
        return _view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The view check skips the update when the hint arrives before onCreateView has inflated
        // the layout.
        if (isVisibleToUser && view != null) {
            _view.webView.settings.run {
                if (fontSize()) {
                    this.textSize = WebSettings.TextSize.LARGER
                } else {
                    this.textSize = WebSettings.TextSize.NORMAL
                }
            }
        }
    }

    fun loadWebView(url:String){
        // onPageFinished switches to the page and onReceivedError, for the page itself, to the
        // error text, ending the loading state either way.
        _view.webView.webViewClient = object : WebViewClient() {
            // Returning true and loading the URL itself keeps link clicks inside this WebView
            // rather than handing them to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.run {
                    view?.post(Runnable {
                        view?.loadUrl(this)
                    })
                }
                return true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                dataReady()
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only a failure of the page itself shows the error text; failed images or scripts
                // leave the page as it is.
                if (request?.isForMainFrame == true) errorOccurred()
                super.onReceivedError(view, request, error)
            }
        }
        _view.webView.settings.javaScriptEnabled = true
        _view.webView.isHorizontalScrollBarEnabled = false
        _view.webView.loadUrl(url)

    }

    /**
     * Hides both the page and the text and shows the spinner; fill-viewport lets the spinner and
     * text use the whole scroll area.
     */
    private fun loadingData(){
        loading = true
        _view.nestedScrollView.isFillViewport = true
        _view.progressBar.visibility = View.VISIBLE
        _view.noDataText.visibility = View.GONE
        _view.webView.visibility = View.GONE
        _view.noDataText.visibility = View.GONE
    }
    private fun dataReady(){
        _view.nestedScrollView.isFillViewport = false
        _view.progressBar.visibility = View.GONE
        _view.noDataText.visibility = View.GONE
        _view.webView.visibility = View.VISIBLE
        loading = false
    }

    /**
     * Like errorOccurred, it sets the visibility of all three views and clears loading, so
     * whichever state method runs last decides what is shown.
     */
    private fun noDataToShow(){
        _view.nestedScrollView.isFillViewport = true
        _view.progressBar.visibility = View.GONE
        _view.webView.visibility = View.GONE
        _view.noDataText.visibility = View.VISIBLE
        _view.noDataText.text = getString(R.string.no_data)
        loading = false
    }

    private fun errorOccurred(){
        _view.nestedScrollView.isFillViewport = true
        _view.progressBar.visibility = View.GONE
        _view.webView.visibility = View.GONE
        _view.noDataText.visibility = View.VISIBLE
        _view.noDataText.text = getString(R.string.error_ocurred)
        loading = false
    }

    private fun subscribeEventBusPost(){
        // A code of 200 with a post loads its link, 200 with a null post shows the no-data text,
        // and any other code, such as 404, shows the error text.
        postBusListener = RxBus.listen(EventPostResult::class.java).subscribe{
            event ->
                if(event.post.code==200){
                    event.post.post?.run {
                        loadWebView(this.link)
                    }?:run {
                        noDataToShow()
                    }
                } else{
                    errorOccurred()
                }
        }
    }

    private fun subscribeEventBusLoading(){
        loadingBusListener = RxBus.listen(LoadingResult::class.java).subscribe{
            loadingData()
        }
    }

    override fun onDestroyView() {
        // Both subscriptions are created in onCreateView, so they are disposed here to stop bus
        // events from touching a destroyed view.
        postBusListener.dispose()
        loadingBusListener.dispose()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reduced_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_fullscreen -> {
                changeFullScreenMode()
            }
            R.id.action_about -> {
                goToAbout()
            }
        }
        // Returns false for every item, handled or not, so the selection is not reported as
        // consumed by this fragment.
        return false
    }

    private fun changeFullScreenMode() {
        (activity as MainActivity).run {
            toggleHeaderFooter()
        }
    }

    private fun goToAbout() {
        (activity as MainActivity).run {
            initAboutActivity()
        }
    }

}
