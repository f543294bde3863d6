/*
 * Shows five liturgy tabs (Laudes, Visperas, Salmos, Reflexiones and Novena) in one fragment, each
 * with a WebView, a progress bar and a message text. Results for each tab arrive as RxBus events.
 * A result with code 200 and a post shows that tab's button, selects the tab and loads the post's
 * link; any other result hides the button and shows a no-data or error message. Helper methods
 * move each tab between its loading, ready, no-data and error states, and the WebViewClient
 * callbacks end the loading state. Bus subscriptions are made in onCreateView and disposed in
 * onDestroyView, and one shared loading flag gates pull-to-refresh.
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import soy.menesiano.sanpablo.R
import soy.menesiano.sanpablo.activities.MainActivity
import soy.menesiano.sanpablo.models.Liturgia.LaudesResult
import soy.menesiano.sanpablo.models.Liturgia.LiturgiaToolBarState
import soy.menesiano.sanpablo.models.Liturgia.NovenaResult
import soy.menesiano.sanpablo.models.Liturgia.ReflexionesResult
import soy.menesiano.sanpablo.models.Liturgia.SalmosResult
import soy.menesiano.sanpablo.models.Liturgia.VisperasResult
import soy.menesiano.sanpablo.models.LoadingResult
import soy.menesiano.sanpablo.retrofit.ApiAdapter
import soy.menesiano.sanpablo.retrofit.ApiService
import soy.menesiano.sanpablo.utils.fontSize
import soy.menesiano.sanpablo.utils.RxBus

/**
 * The fragment must be hosted by MainActivity, because several methods cast activity to it and the
 * cast throws for any other host or when activity is null.
 */
class LiturgyFragment : Fragment() {
    /**
     * Root of the inflated layout, set in onCreateView. Every helper looks its views up from here,
     * so none of them may run before onCreateView has assigned it.
     */
    private lateinit var _view: View
    private lateinit var service: ApiService
    /**
     * Each subscription assigned to postBusListener is kept here, so that onDestroyView ends them
     * all and no result reaches a fragment that has left its activity.
     */
    private val busListeners = CompositeDisposable()
    /**
     * Assigning to this property adds the subscription to busListeners rather than replacing
     * anything, so each subscribeEventBus method can assign in turn without losing the earlier
     * ones. Reading it returns the composite itself.
     */
    private var postBusListener: Disposable
        get() = busListeners
        set(value) { busListeners.add(value) }
    /**
     * Held apart from busListeners and disposed on its own in onDestroyView.
     */
    private lateinit var barBusListener: Disposable
    /**
     * One flag for all five tabs. Any loadingData method sets it, and any ready, no-data or error
     * method for any tab clears it, so it turns false as soon as the first tab finishes.
     */
    private var loading = false

    /**
     * One value per tab for changeTab. CAT_NOTICIAS is the value wired to the Salmos button and
     * selects the Salmos indicator and content.
     */
    enum class Categories{
        CAT_LAUDES, CAT_VISPERAS, CAT_NOTICIAS, CAT_REFLEXIONES, CAT_NOVENA
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _view = inflater.inflate(R.layout.fragment_liturgy, container, false)

        // Each tab button switches the visible tab directly. Buttons can also be hidden later by
        // the bus handlers when their tab has no content.
        _view.findViewById<LinearLayout>(R.id.btnLaudes).setOnClickListener(){
            changeTab(Categories.CAT_LAUDES)
        }
        _view.findViewById<LinearLayout>(R.id.btnVisperas).setOnClickListener(){
            changeTab(Categories.CAT_VISPERAS)
        }

        // The Salmos button maps to CAT_NOTICIAS, which changeTab treats as the Salmos tab.
        _view.findViewById<LinearLayout>(R.id.btnSalmos).setOnClickListener(){
            changeTab(Categories.CAT_NOTICIAS)
        }
        _view.findViewById<LinearLayout>(R.id.btnReflexiones).setOnClickListener(){
            changeTab(Categories.CAT_REFLEXIONES)
        }
        _view.findViewById<LinearLayout>(R.id.btnNovenas).setOnClickListener(){
            changeTab(Categories.CAT_NOVENA)
        }
        // Only the Laudes and Visperas WebViews are sized here. setUserVisibleHint applies the
        // same preference to all five when the page becomes visible.
        val webViewSettingsL = _view.findViewById<WebView>(R.id.webViewL).settings
        val webViewSettingsV = _view.findViewById<WebView>(R.id.webViewV).settings
        if (fontSize()){
            webViewSettingsL.textSize = WebSettings.TextSize.LARGER
            webViewSettingsV.textSize = WebSettings.TextSize.LARGER
        }else{
            webViewSettingsL.textSize = WebSettings.TextSize.NORMAL
            webViewSettingsV.textSize = WebSettings.TextSize.NORMAL
        }
        service = ApiAdapter().apiService
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewL).viewTreeObserver.addOnScrollChangedListener(){
            val deltaY = _view.findViewById<NestedScrollView>(R.id.nestedScrollViewL).scrollY
            if(deltaY != 0) {
                if ((activity as MainActivity).isLandscape()) {
                    if (deltaY > 200) {
                        Handler().postDelayed({}, 500)
                    }
                }
            }
        }
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewV).viewTreeObserver.addOnScrollChangedListener(){
            val deltaY = _view.findViewById<NestedScrollView>(R.id.nestedScrollViewV).scrollY
            if(deltaY != 0) {
                if ((activity as MainActivity).isLandscape()) {
                    if (deltaY > 200) {
                        Handler().postDelayed({}, 500)
                    }
                }
            }
        }
        // The swipe spinner is turned off at once, and each tab shows its own progress bar
        // instead. While loading is true a second pull does nothing, so requests are not started
        // again before some tab has finished.
        _view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener() {
            _view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            // The five tabs are reset to their loading state first, and the activity is then asked
            // to fetch the data again. Its results return through the bus subscriptions made
            // below.
            if(!loading){
                loadingDataLaudes()
                loadingDataVisperas()
                loadingDataSalmos()
                loadingDataReflexiones()
                loadingDataNovena()
                (activity as MainActivity).refreshData(3)
            }
        }
        // Subscriptions are registered before the tabs are put into their loading state, so any
        // result posted from here on reaches a handler that can move a tab out of loading.
        subscribeEventBusLaudes()
        subscribeEventBusVisperas()
        subscribeEventBusSalmos()
        subscribeEventBusReflexiones()
        subscribeEventBusNovena()
        subscribeEventBusLoading()
        subscribeToStatusBar()
        // All tabs start with their spinner showing and stay that way until a bus result or a
        // WebView callback changes them.
        loadingDataLaudes()
        loadingDataVisperas()
        loadingDataSalmos()
        loadingDataReflexiones()
        loadingDataNovena()
        // Laudes is selected first, but each successful bus result calls changeTab as well, so the
        // tab whose result arrives last with content ends up selected.
        initTabs()

        return _view
    }

    /**
     * Reapplies the fontSize() preference to all five WebViews each time the page becomes visible,
     * so a change made elsewhere takes effect here. Nothing is done when the page is hidden, or
     * before onCreateView has made the views.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && view != null) {
            val webViewSettingsL = _view.findViewById<WebView>(R.id.webViewL).settings
            val webViewSettingsV = _view.findViewById<WebView>(R.id.webViewV).settings
            val webViewSettingsS = _view.findViewById<WebView>(R.id.webViewSalmos).settings
            val webViewSettingsR = _view.findViewById<WebView>(R.id.webViewReflexiones).settings
            val webViewSettingsN = _view.findViewById<WebView>(R.id.webViewNovenas).settings
            if (fontSize()){
                webViewSettingsL.textSize = WebSettings.TextSize.LARGER
                webViewSettingsV.textSize = WebSettings.TextSize.LARGER
                webViewSettingsS.textSize = WebSettings.TextSize.LARGER
                webViewSettingsR.textSize = WebSettings.TextSize.LARGER
                webViewSettingsN.textSize = WebSettings.TextSize.LARGER
            }else{
                webViewSettingsL.textSize = WebSettings.TextSize.NORMAL
                webViewSettingsV.textSize = WebSettings.TextSize.NORMAL
                webViewSettingsS.textSize = WebSettings.TextSize.NORMAL
                webViewSettingsR.textSize = WebSettings.TextSize.NORMAL
                webViewSettingsN.textSize = WebSettings.TextSize.NORMAL
            }
        }
    }

    /**
     * Runs at the end of onCreateView, after the tabs have been put into their loading state.
     */
    private fun initTabs() {
        changeTab(Categories.CAT_LAUDES)
    }

    /**
     * Each branch makes exactly one indicator and one content layout VISIBLE and sets the other
     * four of each to GONE. A new category needs its own branch and an extra GONE line in every
     * existing branch.
     */
    private fun changeTab(cat: Categories) {
        when(cat) {
            Categories.CAT_LAUDES -> {
                _view.findViewById<LinearLayout>(R.id.indicatorLaudes).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.indicatorVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorNovenas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentLaudes).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.contentVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentNovenas).visibility = View.GONE
            }
            Categories.CAT_VISPERAS -> {
                _view.findViewById<LinearLayout>(R.id.indicatorLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorVisperas).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.indicatorSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorNovenas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentVisperas).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.contentSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentNovenas).visibility = View.GONE
            }
            // Salmos tab, reached through CAT_NOTICIAS.
            Categories.CAT_NOTICIAS -> {
                _view.findViewById<LinearLayout>(R.id.indicatorLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorSalmos).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.indicatorReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorNovenas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentSalmos).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.contentReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentNovenas).visibility = View.GONE
            }
            Categories.CAT_REFLEXIONES -> {
                _view.findViewById<LinearLayout>(R.id.indicatorLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorReflexiones).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.indicatorNovenas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentReflexiones).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.contentNovenas).visibility = View.GONE
            }
            Categories.CAT_NOVENA -> {
                _view.findViewById<LinearLayout>(R.id.indicatorLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.indicatorNovenas).visibility = View.VISIBLE
                _view.findViewById<LinearLayout>(R.id.contentLaudes).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentVisperas).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentSalmos).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentReflexiones).visibility = View.GONE
                _view.findViewById<LinearLayout>(R.id.contentNovenas).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Installs a new WebViewClient on each call, so only the client from the latest call decides
     * what happens on later navigations and errors in this WebView. The other four loadWebView
     * methods work the same way on their own WebViews and state helpers.
     */
    fun loadWebViewLaudes(url: String) {
        _view.findViewById<WebView>(R.id.webViewL).webViewClient = object : WebViewClient() {
            // The String overload is deprecated, and the warning is suppressed so this override
            // can stay in place.
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Links inside the page open in this WebView
                if (url!=null){
                    // The load runs as a Runnable posted to the view's queue, so it starts after
                    // this callback has returned.
                    val notifyWebView = Runnable {
                        view?.loadUrl(url)
                    }
                    view?.post(notifyWebView)
                }
                // True tells the WebView not to handle the URL itself. The posted loadUrl above
                // then does the navigation, and for a null url nothing is loaded.
                return true
            }

            // Also fires after in-page navigations, and each time it puts the tab back into its
            // ready state and clears the shared loading flag.
            override fun onPageFinished(view: WebView?, url: String?) {
                dataReadyLaudes()
                super.onPageFinished(view, url)
            }

            // This overload is called only on API 23 and later, for subresources too. When the page
            // itself fails, the tab shows the error text in place of it.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.isForMainFrame == true) errorOccurredLaudes()
                super.onReceivedError(view, request, error)
            }
        }
        // JavaScript is enabled before loadUrl so the first page already runs with it.
        _view.findViewById<WebView>(R.id.webViewL).settings.javaScriptEnabled = true
        _view.findViewById<WebView>(R.id.webViewL).isHorizontalScrollBarEnabled = false
        // The tab stays in its loading state until onPageFinished or a main-frame error changes
        // it.
        _view.findViewById<WebView>(R.id.webViewL).loadUrl(url)
    }

    /**
     * Same flow as loadWebViewLaudes, driving the Visperas WebView and its ready and error
     * helpers.
     */
    fun loadWebViewVisperas(url: String) {
        _view.findViewById<WebView>(R.id.webViewV).webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Links inside the page open in this WebView
                if (url!=null){
                    val notifyWebView = Runnable {
                        view?.loadUrl(url)
                    }
                    view?.post(notifyWebView)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                dataReadyVisperas()
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.isForMainFrame == true) errorOccurredVisperas()
                super.onReceivedError(view, request, error)
            }
        }
        _view.findViewById<WebView>(R.id.webViewV).settings.javaScriptEnabled = true
        _view.findViewById<WebView>(R.id.webViewV).isHorizontalScrollBarEnabled = false
        _view.findViewById<WebView>(R.id.webViewV).loadUrl(url)
    }

    /**
     * Same flow as loadWebViewLaudes, driving the Salmos WebView and its ready and error helpers.
     */
    fun loadWebViewSalmos(url: String) {
        _view.findViewById<WebView>(R.id.webViewSalmos).webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Links inside the page open in this WebView
                if (url!=null){
                    val notifyWebView = Runnable {
                        view?.loadUrl(url)
                    }
                    view?.post(notifyWebView)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                dataReadySalmos()
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.isForMainFrame == true) errorOccurredSalmos()
                super.onReceivedError(view, request, error)
            }
        }
        _view.findViewById<WebView>(R.id.webViewSalmos).settings.javaScriptEnabled = true
        _view.findViewById<WebView>(R.id.webViewSalmos).isHorizontalScrollBarEnabled = false
        _view.findViewById<WebView>(R.id.webViewSalmos).loadUrl(url)
    }

    /**
     * Same flow as loadWebViewLaudes, driving the Reflexiones WebView and its ready and error
     * helpers.
     */
    fun loadWebViewReflexiones(url: String) {
        _view.findViewById<WebView>(R.id.webViewReflexiones).webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Links inside the page open in this WebView
                if (url!=null){
                    val notifyWebView = Runnable {
                        view?.loadUrl(url)
                    }
                    view?.post(notifyWebView)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                dataReadyReflexiones()
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.isForMainFrame == true) errorOccurredReflexiones()
                super.onReceivedError(view, request, error)
            }
        }
        _view.findViewById<WebView>(R.id.webViewReflexiones).settings.javaScriptEnabled = true
        _view.findViewById<WebView>(R.id.webViewReflexiones).isHorizontalScrollBarEnabled = false
        _view.findViewById<WebView>(R.id.webViewReflexiones).loadUrl(url)
    }
    /**
     * Same flow as loadWebViewLaudes, driving the Novena WebView and its ready and error helpers.
     */
    fun loadWebViewNovena(url: String) {
        _view.findViewById<WebView>(R.id.webViewNovenas).webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Links inside the page open in this WebView
                if (url!=null){
                    val notifyWebView = Runnable {
                        view?.loadUrl(url)
                    }
                    view?.post(notifyWebView)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                dataReadyNovena()
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (request?.isForMainFrame == true) errorOccurredNovenas()
                super.onReceivedError(view, request, error)
            }
        }
        _view.findViewById<WebView>(R.id.webViewNovenas).settings.javaScriptEnabled = true
        _view.findViewById<WebView>(R.id.webViewNovenas).isHorizontalScrollBarEnabled = false
        _view.findViewById<WebView>(R.id.webViewNovenas).loadUrl(url)
    }


    /**
     * Loading state for Laudes: spinner shown, WebView and message hidden. The four methods after
     * it do the same for the other tabs. Only the matching dataReady, noDataToShow or
     * errorOccurred call undoes it.
     */
    private fun loadingDataLaudes() {
        loading = true
        // Fill-viewport stretches the scroll view's child to the full height while only the
        // spinner is shown.
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewL).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarL).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextL).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewL).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextL).visibility = View.GONE
    }
    private fun loadingDataVisperas() {
        loading = true
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewV).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarV).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextV).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewV).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextV).visibility = View.GONE
    }
    private fun loadingDataSalmos() {
        loading = true
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewSalmos).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarSalmos).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextSalmos).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewSalmos).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextSalmos).visibility = View.GONE
    }
    private fun loadingDataReflexiones() {
        loading = true
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewReflexiones).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarReflexiones).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextReflexiones).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewReflexiones).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextReflexiones).visibility = View.GONE
    }
    private fun loadingDataNovena() {
        loading = true
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewNovenas).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarNovenas).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextNovenas).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewNovenas).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextNovenas).visibility = View.GONE
    }
    /**
     * Ready state: the WebView is shown and the spinner and message are hidden. The five dataReady
     * methods differ only in which tab's views they touch.
     */
    private fun dataReadyVisperas(){
        // Turned off so the scroll view's child takes the WebView's own content height and the
        // page scrolls normally.
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewV).isFillViewport = false
        _view.findViewById<ProgressBar>(R.id.progressBarV).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextV).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewV).visibility = View.VISIBLE
        loading = false
    }
    private fun dataReadySalmos(){
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewSalmos).isFillViewport = false
        _view.findViewById<ProgressBar>(R.id.progressBarSalmos).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextSalmos).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewSalmos).visibility = View.VISIBLE
        loading = false
    }
    private fun dataReadyReflexiones(){
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewReflexiones).isFillViewport = false
        _view.findViewById<ProgressBar>(R.id.progressBarReflexiones).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextReflexiones).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewReflexiones).visibility = View.VISIBLE
        loading = false
    }
    private fun dataReadyNovena(){
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewNovenas).isFillViewport = false
        _view.findViewById<ProgressBar>(R.id.progressBarNovenas).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextNovenas).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewNovenas).visibility = View.VISIBLE
        loading = false
    }
    /**
     * Called from onPageFinished of the Laudes client, after every finished page load in that
     * WebView.
     */
    private fun dataReadyLaudes(){
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewL).isFillViewport = false
        _view.findViewById<ProgressBar>(R.id.progressBarL).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextL).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewL).visibility = View.VISIBLE
        loading = false
    }
    /**
     * No-data state: the same views as the error state, but the message comes from
     * R.string.no_data. It is reached when a result has code 200 but no post.
     */
    private fun noDataToShowLaudes() {
        // Fill-viewport is set again because the message stands alone in the scroll view, as the
        // spinner does while loading.
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewL).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarL).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewL).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextL).visibility = View.VISIBLE
        // The text is set on every call, because the same TextView also carries the error message.
        _view.findViewById<TextView>(R.id.noDataTextL).text = getString(R.string.no_data)
        loading = false
    }
    private fun noDataToShowVisperas() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewV).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarV).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewV).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextV).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextV).text = getString(R.string.no_data)
        loading = false
    }
    private fun noDataToShowSalmos() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewSalmos).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarSalmos).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewSalmos).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextSalmos).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextSalmos).text = getString(R.string.no_data)
        loading = false
    }
    private fun noDataToShowReflexiones() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewReflexiones).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarReflexiones).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewReflexiones).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextReflexiones).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextReflexiones).text = getString(R.string.no_data)
        loading = false
    }
    private fun noDataToShowNovena() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewNovenas).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarNovenas).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewNovenas).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextNovenas).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextNovenas).text = getString(R.string.no_data)
        loading = false
    }

    /**
     * Error state: reached when a bus result's code is not 200, or when the main frame of the
     * tab's WebView fails. The four methods after it do the same for the other tabs.
     */
    private fun errorOccurredLaudes() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewL).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarL).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewL).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextL).visibility = View.VISIBLE
        // Overwrites any no-data text left from an earlier result in this tab.
        _view.findViewById<TextView>(R.id.noDataTextL).text = getString(R.string.error_ocurred)
        loading = false
    }
    private fun errorOccurredVisperas() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewV).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarV).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewV).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextV).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextV).text = getString(R.string.error_ocurred)
        loading = false
    }
    private fun errorOccurredSalmos() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewSalmos).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarSalmos).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewSalmos).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextSalmos).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextSalmos).text = getString(R.string.error_ocurred)
        loading = false
    }
    private fun errorOccurredReflexiones() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewReflexiones).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarReflexiones).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewReflexiones).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextReflexiones).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextReflexiones).text = getString(R.string.error_ocurred)
        loading = false
    }
    private fun errorOccurredNovenas() {
        _view.findViewById<NestedScrollView>(R.id.nestedScrollViewNovenas).isFillViewport = true
        _view.findViewById<ProgressBar>(R.id.progressBarNovenas).visibility = View.GONE
        _view.findViewById<WebView>(R.id.webViewNovenas).visibility = View.GONE
        _view.findViewById<TextView>(R.id.noDataTextNovenas).visibility = View.VISIBLE
        _view.findViewById<TextView>(R.id.noDataTextNovenas).text = getString(R.string.error_ocurred)
        loading = false
    }

    /**
     * Handles Laudes results. Each subscribeEventBus method below follows the same three cases and
     * differs only in the result class, button, category, nav title and loader it uses.
     */
    private fun subscribeEventBusLaudes() {
        postBusListener =
            RxBus.listen(LaudesResult::class.java).subscribe(){
                // it.let only renames the event to post and does not add a null check.
                it.let { post ->
                    if (post.post.code == 200){
                        // Code 200 with a non-null post is the only case that loads content. Code
                        // 200 with no post leads to no-data, and any other code leads to error.
                        if (post.post.post!= null){
                            // Shown again here because an earlier empty or failed result may have
                            // hidden it.
                            _view.findViewById<LinearLayout>(R.id.btnLaudes).visibility = View.VISIBLE
                            // Switching tab here moves the selection to whichever tab's content
                            // arrived most recently.
                            changeTab(Categories.CAT_LAUDES)
                            // Laudes and Visperas reset the bottom navigation title to the general
                            // liturgy label, while the other three set their category name.
                            changeMenuItemTextAndIcon(getString(R.string.navigation_bottom_liturgy))
                            // The !! rests on the null check two lines above. The link goes
                            // straight to the WebView, and the tab stays in loading until the page
                            // callbacks fire.
                            loadWebViewLaudes(post.post.post!!.link)
                        }else{
                            // The button is hidden so the user cannot switch to a tab that has
                            // nothing to show.
                            _view.findViewById<LinearLayout>(R.id.btnLaudes).visibility = View.GONE
                            noDataToShowLaudes()
                        }
                    }else{
                        // The same hiding applies on a failed result, so the tab can be reached
                        // again only after a later successful result.
                        _view.findViewById<LinearLayout>(R.id.btnLaudes).visibility = View.GONE
                        errorOccurredLaudes()
                    }

                }
            }
    }
    /**
     * Visperas results: same three cases as Laudes, selecting CAT_VISPERAS and loading into the
     * Visperas WebView.
     */
    private fun subscribeEventBusVisperas() {
        postBusListener =
            RxBus.listen(VisperasResult::class.java).subscribe(){
                it.let { post ->
                    if (post.post.code == 200){
                        if (post.post.post!= null){
                            _view.findViewById<LinearLayout>(R.id.btnVisperas).visibility = View.VISIBLE
                            changeTab(Categories.CAT_VISPERAS)
                            // The same general liturgy label as Laudes, not a Visperas-specific
                            // one.
                            changeMenuItemTextAndIcon(getString(R.string.navigation_bottom_liturgy))

                            loadWebViewVisperas(post.post.post!!.link)
                        }else{
                            _view.findViewById<LinearLayout>(R.id.btnVisperas).visibility = View.GONE
                            noDataToShowVisperas()
                        }
                    }else{
                        _view.findViewById<LinearLayout>(R.id.btnVisperas).visibility = View.GONE
                        errorOccurredVisperas()
                    }

                }
            }
    }
    /**
     * Salmos results, using CAT_NOTICIAS and the btnSalmos button.
     */
    private fun subscribeEventBusSalmos() {
        postBusListener =
            RxBus.listen(SalmosResult::class.java).subscribe(){
                it.let { post ->
                    if (post.post.code == 200){
                        if (post.post.post!= null){
                            _view.findViewById<LinearLayout>(R.id.btnSalmos).visibility = View.VISIBLE
                            // CAT_NOTICIAS is what changeTab uses to show the Salmos content.
                            changeTab(Categories.CAT_NOTICIAS)
                            // For the Salmos tab the bottom navigation item is titled with the
                            // cat_noticias string.
                            changeMenuItemTextAndIcon(getString(R.string.cat_noticias))

                            loadWebViewSalmos(post.post.post!!.link)
                        }else{
                            _view.findViewById<LinearLayout>(R.id.btnSalmos).visibility = View.GONE
                            noDataToShowSalmos()
                        }
                    }else{
                        _view.findViewById<LinearLayout>(R.id.btnSalmos).visibility = View.GONE
                        errorOccurredSalmos()
                    }

                }
            }
    }
    /**
     * Reflexiones results: same three cases, titled with the cat_reflexiones string.
     */
    private fun subscribeEventBusReflexiones() {
        postBusListener =
            RxBus.listen(ReflexionesResult::class.java).subscribe(){
                it.let { post ->
                    if (post.post.code == 200){
                        if (post.post.post!= null){
                            _view.findViewById<LinearLayout>(R.id.btnReflexiones).visibility = View.VISIBLE
                            changeTab(Categories.CAT_REFLEXIONES)
                            changeMenuItemTextAndIcon(getString(R.string.cat_reflexiones))
                            loadWebViewReflexiones(post.post.post!!.link)
                        }else{
                            _view.findViewById<LinearLayout>(R.id.btnReflexiones).visibility = View.GONE
                            noDataToShowReflexiones()
                        }
                    }else{
                        _view.findViewById<LinearLayout>(R.id.btnReflexiones).visibility = View.GONE
                        errorOccurredReflexiones()
                    }

                }
            }
    }
    /**
     * Novena results: same three cases, using the btnNovenas button, the Novenas views and the
     * cat_novena string.
     */
    private fun subscribeEventBusNovena() {
        postBusListener =
            RxBus.listen(NovenaResult::class.java).subscribe(){
                it.let { post ->
                    if (post.post.code == 200){
                        if (post.post.post!= null){
                            _view.findViewById<LinearLayout>(R.id.btnNovenas).visibility = View.VISIBLE
                            changeTab(Categories.CAT_NOVENA)
                            changeMenuItemTextAndIcon(getString(R.string.cat_novena))
                            loadWebViewNovena(post.post.post!!.link)
                        }else{
                            _view.findViewById<LinearLayout>(R.id.btnNovenas).visibility = View.GONE
                            noDataToShowNovena()
                        }
                    }else{
                        _view.findViewById<LinearLayout>(R.id.btnNovenas).visibility = View.GONE
                        errorOccurredNovenas()
                    }

                }
            }
    }

    /**
     * Any LoadingResult event, whatever it holds, puts all five tabs back into their loading state
     * and sets the shared loading flag.
     */
    private fun subscribeEventBusLoading() {
        postBusListener =
            RxBus.listen(LoadingResult::class.java).subscribe(){
                // Does not touch tab selection or button visibility, so tabs hidden by earlier
                // results stay hidden until a new successful result arrives.
                loadingDataLaudes()
                loadingDataVisperas()
                loadingDataSalmos()
                loadingDataReflexiones()
                loadingDataNovena()
            }
    }

    /**
     * Kept in barBusListener rather than busListeners. Both are disposed in onDestroyView.
     */
    private fun subscribeToStatusBar(){
        barBusListener =
            RxBus.listen(LiturgiaToolBarState::class.java).subscribe() {
                // In fullscreen the whole tab strip is hidden, and it comes back when the state
                // leaves fullscreen. The selected tab's content itself is left unchanged.
                if (it.state.fullscreen){
                    _view.findViewById<LinearLayout>(R.id.tabsLayout).visibility = View.GONE
                }else{
                    _view.findViewById<LinearLayout>(R.id.tabsLayout).visibility = View.VISIBLE
                }
            }
    }

    /**
     * Runs before the view hierarchy is dropped, so no bus callback can reach views that no longer
     * exist.
     */
    override fun onDestroyView() {
        // clear disposes every subscription but leaves the composite usable. That matters because
        // the field lives as long as the fragment, and the next onCreateView adds new
        // subscriptions to it.
        busListeners.clear()
        // dispose is final for this Disposable, but onCreateView assigns a new one to
        // barBusListener each time the view is made.
        barBusListener.dispose()
        super.onDestroyView()
    }


    /**
     * The two items handled in onOptionsItemSelected, about and fullscreen, are expected to come
     * from this menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reduced_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Both handled actions are passed on to MainActivity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                goToAbout()
            }
            R.id.action_fullscreen -> {
                changeFullScreenMode()
            }
        }
        // False is returned for every item, handled or not, which leaves the event unconsumed for
        // other handlers.
        return false
    }

    /**
     * The activity switches its header and footer. This fragment hides its tab strip only when a
     * LiturgiaToolBarState event reports fullscreen.
     */
    private fun changeFullScreenMode() {
        (activity as MainActivity).toggleHeaderFooter()
    }

    /**
     * Opening the about screen is left to the activity.
     */
    private fun goToAbout() {
        (activity as MainActivity).initAboutActivity()
    }

    /**
     * Renames the liturgy item of the activity's bottom navigation to the given string. Only the
     * title changes, and the icon is left as it is.
     */
    private fun changeMenuItemTextAndIcon(str: String){
        // Requires MainActivity's layout to contain bottomNavigation, and findViewById throws if
        // that view is missing.
        val menuNav = (activity as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).menu
        val item = menuNav.findItem(R.id.bottom_nav_liturgia)
        // If bottom_nav_liturgia is missing from the menu, findItem returns null and this
        // assignment throws.
        item.title = str
    }
}
