package soy.menesiano.sanpablo.app

import soy.menesiano.sanpablo.sharedPreferences.MySharedPreferences

/**
 * This throws if read before MyApp.onCreate sets prefs; after the first read, the instance is
 * cached.
 */
val preferences: MySharedPreferences by lazy {
    MyApp.prefs!!
}
