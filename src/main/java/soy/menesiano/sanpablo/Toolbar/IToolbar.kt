/*
 * Contract for activities that install a toolbar and adjust its title and up button.
 */
package soy.menesiano.sanpablo.Toolbar

import androidx.appcompat.widget.Toolbar

interface IToolbar {

    fun toolbarToLoad(toolbar: Toolbar?)

    fun setTitle(value:String)

    fun enableHomeDisplay(value:Boolean)

}
