/*
 * Shows a splash layout and stores the server base URL and four category ids in preferences. It
 * then points the Retrofit client at that same URL and, after a delay, opens MainActivity.
 * MainActivity's fetches read those preferences, so initData runs first.
 */
package soy.menesiano.sanpablo.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import soy.menesiano.sanpablo.R
import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.retrofit.ApiAdapter

class Splash : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        intent?.data
        initData()
        // After 2500 ms, the NEW_TASK and CLEAR_TASK flags drop this splash from the task, so back
        // from MainActivity does not return to it.
        Handler().postDelayed(
            {
                startActivity(Intent(this, MainActivity::class.java).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
            },
            2500
        )
    }

    private fun initData(){
        preferences.baseUrl = "https://app-backend.example/aplicacion/"
        preferences.cat_evento = "2"
        preferences.cat_evangelio = "1"
        preferences.cat_laudes = "6"
        preferences.cat_visperas = "8"
        ApiAdapter().resetRetrofit("https://app-backend.example/aplicacion/")
    }
}
