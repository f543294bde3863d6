/*
 * Builds the preferences wrapper at app start and exposes it globally.
 */
package soy.menesiano.sanpablo.app

import android.app.Application
import soy.menesiano.sanpablo.sharedPreferences.MySharedPreferences

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        prefs = MySharedPreferences(applicationContext)
    }

    companion object {
        var prefs: MySharedPreferences? = null
    }

}

val preferences: MySharedPreferences by lazy {
    // Throws if read before onCreate has set prefs.
    MyApp.prefs!!
}
