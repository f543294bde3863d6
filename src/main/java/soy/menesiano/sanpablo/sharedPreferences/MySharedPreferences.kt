/*
 * Keeps user settings and server category ids in one private SharedPreferences file. Each property
 * reads its key with a built-in default and writes through apply(), so the write is saved in the
 * background while reads in the same process see it at once.
 */
package soy.menesiano.sanpablo.sharedPreferences

import android.content.Context
import android.content.SharedPreferences

class MySharedPreferences(context: Context) {
    private val filename = "mis_preferencias"

    private val prefs: SharedPreferences = context.getSharedPreferences(
        filename, Context.MODE_PRIVATE
    )

    var name: String?
        get() = prefs.getString("name", "")
        set(value) {
            prefs.edit().putString("name", value).apply()
        }
    /**
     * -1 is the unset value; fontSize() in Extensions returns true only for stored values of 0 or
     * more other than 1.
     */
    var fontSize: Int
        get() = prefs.getInt("fontSize", -1)
        set(value) {
            prefs.edit().putInt("fontSize", value).apply()
        }
    var baseUrl: String?
        get() = prefs.getString("base_url", "https://app-server.example/aplicacion/")
        set(value) {
            prefs.edit().putString("base_url", value).apply()
        }
    /**
     * The cat_ values are category ids sent as the categories query and compared in getPost to
     * choose the event type. If two of them are equal, both route to the first matching branch.
     */
    var cat_evangelio: String?
        get() = prefs.getString("cat_evangelio", "1")
        set(value) {
            prefs.edit().putString("cat_evangelio", value).apply()
        }
    var cat_evento: String?
        get() = prefs.getString("cat_evento", "2")
        set(value) {
            prefs.edit().putString("cat_evento", value).apply()
        }
    var cat_laudes: String?
        get() = prefs.getString("cat_laudes", "6")
        set(value) {
            prefs.edit().putString("cat_laudes", value).apply()
        }
    var cat_visperas: String?
        get() = prefs.getString("cat_visperas", "8")
        set(value) {
            prefs.edit().putString("cat_visperas", value).apply()
        }
    var cat_salmos: String?
        get() = prefs.getString("cat_salmos", "11")
        set(value) {
            prefs.edit().putString("cat_salmos", value).apply()
        }
    var cat_reflexiones: String?
        get() = prefs.getString("cat_reflexiones", "13")
        set(value) {
            prefs.edit().putString("cat_reflexiones", value).apply()
        }
    var cat_novena: String?
        get() = prefs.getString("cat_novena", "15")
        set(value) {
            prefs.edit().putString("cat_novena", value).apply()
        }


}
