/*
 * Lets an activity adopt a Toolbar as its action bar and then set its title and up button through
 * supportActionBar. Calls made before a non-null toolbar is loaded, with no other action bar
 * present, do nothing.
 */
package soy.menesiano.sanpablo.Toolbar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

open class ToolbarActivity:AppCompatActivity(),IToolbar {

    private var _toolbar: Toolbar? = null

    override fun toolbarToLoad(toolbar: Toolbar?) {
        _toolbar = toolbar
        // A null toolbar is only stored and no action bar is set.
        toolbar?.let { setSupportActionBar(it) }
    }

    override fun enableHomeDisplay(value: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(value)
    }

    override fun setTitle(value: String) {
        supportActionBar?.title = value
    }
}
