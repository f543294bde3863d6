/*
 * Serves fragments to a view pager from a list, in the order addFragment added them; the page
 * count follows the list size.
 */
package soy.menesiano.sanpablo.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragmentList = ArrayList<Fragment>()

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    fun addFragment(fragment: Fragment): Boolean {
        // ArrayList.add always returns true here.
        return fragmentList.add(fragment)
    }

}
