/*
 * Hosts the app's three swipeable screens, a bottom navigation bar kept in step with them, and a
 * date bar that decides which posts are fetched. onCreate wires the toolbar and the date click,
 * then builds the pager, the navigation listener and the initial date. That initial date fills
 * date_after and date_before and requests posts for each category id present in preferences. Later
 * date picks and refreshData reuse those two bounds, so initDate must run before either.
 * Orientation changes, the header toggle and the back key share the isFullScreen and
 * headerFooterHidden flags, and every show or hide of the toolbar is broadcast on RxBus.
 */
package soy.menesiano.sanpablo.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Calendar
import soy.menesiano.sanpablo.R
import soy.menesiano.sanpablo.Toolbar.ToolbarActivity
import soy.menesiano.sanpablo.adapters.PagerAdapter
import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.fragments.CalendarFragment
import soy.menesiano.sanpablo.fragments.HomeFragment
import soy.menesiano.sanpablo.fragments.LiturgyFragment
import soy.menesiano.sanpablo.models.Home.ScreenState
import soy.menesiano.sanpablo.models.Liturgia.LiturgiaToolBarState
import soy.menesiano.sanpablo.models.LoadingResult
import soy.menesiano.sanpablo.models.RxLoading
import soy.menesiano.sanpablo.models.SelectedDate
import soy.menesiano.sanpablo.retrofit.ApiAdapter
import soy.menesiano.sanpablo.retrofit.ApiService
import soy.menesiano.sanpablo.utils.getPost
import soy.menesiano.sanpablo.utils.initDateFn
import soy.menesiano.sanpablo.utils.selectDateFn
import soy.menesiano.sanpablo.utils.RxBus

class MainActivity : ToolbarActivity() {
    /**
     * Menu item checked for the last selected page; null until the first page change, when item 0
     * is treated as the checked one.
     */
    private var prevBottomSelected: MenuItem? = null
    lateinit var service: ApiService
    /**
     * True while the toolbar is hidden; onBackPressed reads it, and it is published as the screen
     * state.
     */
    private var isFullScreen: Boolean = false
    /**
     * Whether the header and footer are treated as hidden; toggleHeaderFooter flips it and
     * landscape forces it to true.
     */
    private var headerFooterHidden: Boolean = false
    /**
     * Date bounds and label used by every getPost call here; set by initDate during onCreate, and
     * reading them before that throws because they are lateinit.
     */
    lateinit var date_after: String
    lateinit var date_before: String
    lateinit var date_text: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        preferences.name = ""
        val toolbar: Toolbar = findViewById(R.id.toolBarView)
        toolbarToLoad(toolbar)
        title = ""
        findViewById<RelativeLayout>(R.id.dateLayout).setOnClickListener { selectDate() }
        service = ApiAdapter().apiService
        setupMainActivity()
    }

    /**
     * Landscape counts as hidden, so back or a toggle there brings the header and footer back.
     */
    fun toggleHeaderFooter() {
        // Both branches move the toolbar, the date bar (through hideToolbar or showToolbar) and
        // the bottom bar together, so the flag always matches what is on screen.
        if (!headerFooterHidden) {
            headerFooterHidden = true
            hideToolbar()
            findViewById<BottomNavigationView>(R.id.bottomNavigation).visibility = View.GONE
        } else {
            headerFooterHidden = false
            showToolbar()
            findViewById<BottomNavigationView>(R.id.bottomNavigation).visibility = View.VISIBLE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape hides only the toolbar and date bar but still marks the pair hidden; portrait
        // either restores everything through toggleHeaderFooter or, if nothing was hidden, just
        // shows the toolbar again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerFooterHidden = true
            hideToolbar()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (headerFooterHidden) toggleHeaderFooter() else showToolbar()
        }
    }

    private fun setupMainActivity() {
        setupViewPager(getPagerAdapter())
        setupBottomNavigationBar()
        initDate()
    }

    fun initAboutActivity() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    /**
     * The order of addFragment fixes the page indexes (0 home, 1 calendar, 2 liturgy), which
     * setupBottomNavigationBar and onPageSelected rely on.
     */
    private fun getPagerAdapter() = PagerAdapter(supportFragmentManager).apply {
        addFragment(HomeFragment())
        addFragment(CalendarFragment())
        addFragment(LiturgyFragment())
    }

    private fun setupViewPager(adapter: PagerAdapter) {
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // With three pages, a limit of 3 keeps every fragment alive while swiping, so none is
        // rebuilt when revisited.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Unchecks the previously selected item, or item 0 on the first change, then checks
            // the item at the new position; e.g. swiping from page 0 to 2 unchecks menu item 0 and
            // checks menu item 2.
            override fun onPageSelected(position: Int) {
                if (prevBottomSelected == null)
                    findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.getItem(0).isChecked = false

                else {
                    prevBottomSelected!!.isChecked = false
                }
                findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.getItem(position).isChecked = true
                prevBottomSelected = findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.getItem(position)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

    }

    private fun setupBottomNavigationBar() {
        // Maps each menu id to its pager index; returning true lets the item show as selected,
        // while an unknown id returns false and leaves the selection unchanged.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.bottom_nav_home ->
                    findViewById<ViewPager>(R.id.viewPager).currentItem = 0
                R.id.bottom_nav_calendar ->
                    findViewById<ViewPager>(R.id.viewPager).currentItem = 1
                R.id.bottom_nav_liturgia ->
                    findViewById<ViewPager>(R.id.viewPager).currentItem = 2
                else -> return@setOnNavigationItemSelectedListener (false)
            }
            true
        }
    }

    private fun initDate(){
        // initDateFn returns three strings, used in order as the after-bound, the before-bound and
        // the display label.
        val date:Array<String> = initDateFn()
        date_before = date[1]
        setDate(date[0], date[1], date[2])
        findViewById<TextView>(R.id.dateText).text = date[2]
    }

    private fun setDate(dateAfter: String, dateBefore:String, dateText: String){
        this.date_after = dateAfter
        this.date_before = dateBefore
        this.date_text = dateText
        // Each category id present in preferences triggers one getPost with the current bounds; a
        // null id is skipped, so unset categories cause no request.
        preferences.cat_evangelio?.let { getPost(date_before, date_after, it) }
        preferences.cat_evento?.let { getPost(date_before, date_after, it) }
        preferences.cat_laudes?.let { getPost(date_before, date_after, it) }
        preferences.cat_visperas?.let { getPost(date_before, date_after, it) }
        preferences.cat_salmos?.let { getPost(date_before, date_after, it) }
        preferences.cat_reflexiones?.let { getPost(date_before, date_after, it) }
        preferences.cat_novena?.let { getPost(date_before, date_after, it) }
    }

     /**
      * Reads the current configuration rather than any flag here, so the answer does not depend on
      * onConfigurationChanged having run.
      */
     fun isLandscape(): Boolean {
        val orientation = resources.configuration.orientation
        return orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun hideToolbar(){
        // The field is set before publishing because ScreenState receives the Boolean's value at
        // that moment.
        this.isFullScreen = true
        hideCalendar()
        findViewById<View>(R.id.toolBarView).visibility = View.GONE
        RxBus.publish(LiturgiaToolBarState(ScreenState(isFullScreen)))
    }

    private fun showToolbar(){
        this.isFullScreen = false
        showCalendar()
        findViewById<View>(R.id.toolBarView).visibility = View.VISIBLE
        RxBus.publish(LiturgiaToolBarState(ScreenState(isFullScreen)))
    }

    private fun hideCalendar(){
        findViewById<RelativeLayout>(R.id.dateLayout).visibility = View.GONE
    }

    private fun showCalendar(){
        findViewById<RelativeLayout>(R.id.dateLayout).visibility = View.VISIBLE
    }

    /**
     * Code 1 refetches cat_evangelio, 2 refetches cat_evento, and 3 refetches the five remaining
     * categories; any other value does nothing. The bounds are lateinit, so initDate must have run
     * first.
     */
    fun refreshData(categorie: Int){
        when (categorie) {
            1 ->  preferences.cat_evangelio?.let { getPost(date_before, date_after, it) }
            2 -> preferences.cat_evento?.let { getPost(date_before, date_after, it) }
            3 -> {
                preferences.cat_laudes?.let { getPost(date_before, date_after, it) }
                preferences.cat_visperas?.let { getPost(date_before, date_after, it) }
                preferences.cat_salmos?.let { getPost(date_before, date_after, it) }
                preferences.cat_reflexiones?.let { getPost(date_before, date_after, it) }
                preferences.cat_novena?.let { getPost(date_before, date_after, it) }
            }
        }
    }


    private fun selectDate() {
        // The picker opens on today's date.
        val mcurrentDate = Calendar.getInstance()
        val mYear = mcurrentDate.get(Calendar.YEAR)
        val mMonth = mcurrentDate.get(Calendar.MONTH)
        val mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(
            this,
            { _, year, monthOfYear, dayOfMonth ->
                val date: SelectedDate = selectDateFn(year, monthOfYear, dayOfMonth)
                // A pick replaces both bounds, updates the label view, fetches every set category
                // again and then announces loading on RxBus.
                this.date_after = date.dateAfter
                this.date_before = date.dateBefore
                findViewById<TextView>(R.id.dateText).text = date.dateText

                preferences.cat_evangelio?.let { getPost(date_before, date_after, it) }
                preferences.cat_evento?.let { getPost(date_before, date_after, it) }

                preferences.cat_laudes?.let { getPost(date_before, date_after, it) }
                preferences.cat_visperas?.let { getPost(date_before, date_after, it) }
                preferences.cat_salmos?.let { getPost(date_before, date_after, it) }
                preferences.cat_reflexiones?.let { getPost(date_before, date_after, it) }
                preferences.cat_novena?.let { getPost(date_before, date_after, it) }
                RxBus.publish(LoadingResult(RxLoading(true)))
            }, mYear, mMonth, mDay
        )
        // 1000*60*60*24*7 = 604,800,000 ms, which is seven days, so dates up to a week ahead of
        // now can be picked; the product fits in Int before it is added to the Long.
        dialog.datePicker.maxDate = mcurrentDate.timeInMillis + (1000 * 60 * 60 * 24 * 7)
        // A fixed earliest selectable instant, in epoch milliseconds.
        dialog.datePicker.minDate = 1420081200000
        dialog.setTitle("")
        dialog.show()
    }

    /**
     * In full screen, back restores the header and footer instead of leaving the activity.
     */
    override fun onBackPressed() {
        if (isFullScreen){
            toggleHeaderFooter()
        } else {
            super.onBackPressed()
        }
    }

}
