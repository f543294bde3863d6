/*
 * Holds small Activity helpers, date-window builders, HTML-to-text cleanup and the post fetch that
 * feeds the event bus. selectDateFn and initDateFn turn a day into the after and before strings
 * that getPost passes to ApiService.getDailyPost. getPost keeps the newest post and publishes it
 * on RxBus, wrapped in the result type for its category, where listeners for that type receive it.
 * cleanHtml and trimImageFromHtml turn a post's HTML into plain trimmed text.
 */
package soy.menesiano.sanpablo.utils

import android.app.Activity
import android.content.Intent
import android.text.Html
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import soy.menesiano.sanpablo.app.preferences
import soy.menesiano.sanpablo.models.Calendario.EventPostResult
import soy.menesiano.sanpablo.models.DailyPost
import soy.menesiano.sanpablo.models.Evangelio.EvangelioPostResult
import soy.menesiano.sanpablo.models.Home.RxPost
import soy.menesiano.sanpablo.models.Liturgia.LaudesResult
import soy.menesiano.sanpablo.models.Liturgia.NovenaResult
import soy.menesiano.sanpablo.models.Liturgia.ReflexionesResult
import soy.menesiano.sanpablo.models.Liturgia.SalmosResult
import soy.menesiano.sanpablo.models.Liturgia.VisperasResult
import soy.menesiano.sanpablo.models.SelectedDate
import soy.menesiano.sanpablo.retrofit.ApiAdapter
import soy.menesiano.sanpablo.retrofit.ApiService

fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

/**
 * T is reified so its class can build the Intent, and init runs on the Intent before the start so
 * callers can add extras.
 */
inline fun <reified T : Activity> Activity.goToActivity(init: Intent.() -> Unit = {}) {
    val intent = Intent(this, T::class.java)
    intent.init()
    startActivity(intent)
}

// Seleccionar una fecha específica del calendario y devolver las fechas inicial y final de los posts
fun selectDateFn(year: Int, month: Int, day: Int): SelectedDate {

    // Adecuar la fecha seleccionada al formato de obtención de posts de la base de datos
    val calDateI = Calendar.getInstance()
    // month is zero-based, as Calendar.MONTH expects, and the default lenient Calendar rolls
    // out-of-range values into the next month or year instead of failing.
    calDateI.set(Calendar.YEAR, year)
    calDateI.set(Calendar.MONTH, month)
    calDateI.set(Calendar.DATE, day)
    val yearFormattedI = calDateI.get(Calendar.YEAR)
    val monthFormattedI = calDateI.get(Calendar.MONTH) + 1
    val dayFormattedI = calDateI.get(Calendar.DATE)
    // Stepping back one day also moves month and year, so day 1 of month index 0 gives the
    // previous year's last day.
    calDateI.add(Calendar.DATE, -1)
    val yearFormattedF = calDateI.get(Calendar.YEAR)
    val monthFormattedF = calDateI.get(Calendar.MONTH) + 1
    val dayFormattedF = calDateI.get(Calendar.DATE)
    var dayStringI = dayFormattedI.toString()
    var dayStringF = dayFormattedF.toString()
    var monthStringI = monthFormattedI.toString()
    var monthStringF = monthFormattedF.toString()
    var yearStringI = yearFormattedI.toString()
    var yearStringF = yearFormattedF.toString()
    // Pads day and month to two digits, so 7 becomes "07"; the year is used as is.
    if (dayFormattedI < 10) {
        dayStringI = "0$dayFormattedI"
    }
    if (dayFormattedF < 10) {
        dayStringF = "0$dayFormattedF"
    }
    if (monthFormattedI < 10) {
        monthStringI = "0$monthFormattedI"
    }
    if (monthFormattedF < 10) {
        monthStringF = "0$monthFormattedF"
    }
    // The window runs from the previous day at 23:59:59 to the selected day at 23:59:59, so it
    // spans the selected day. The Calendar's time of day never reaches these strings.
    val dateAf = "$yearStringF-$monthStringF-${dayStringF}T23:59:59"
    val dateBf = "$yearStringI-$monthStringI-${dayStringI}T23:59:59"

    // Formatear la fecha para mostrarla en la etiqueta
    val df = SimpleDateFormat("dd MMM yyyy")
    // Undoes the earlier one-day step so the label shows the selected day; the month name follows
    // the device locale.
    calDateI.add(Calendar.DATE, 1)
    val dateText = df.format(calDateI.timeInMillis)
    return SelectedDate(dateAf, dateBf, dateText)
}

// Obtener los posts del día cuando se accede a la aplicación
fun initDateFn(): Array<String> {
    // Builds the same window as selectDateFn but for the current day, returned in the order after,
    // before, label. The label is formatted before the one-day step back.
    val calDateI = Calendar.getInstance()
    val yearFormattedI = calDateI.get(Calendar.YEAR)
    val monthFormattedI = calDateI.get(Calendar.MONTH) + 1
    val dayFormattedI = calDateI.get(Calendar.DATE)
    val df = SimpleDateFormat("dd MMM yyyy")
    val dateText = df.format(calDateI.timeInMillis)
    calDateI.add(Calendar.DATE, -1)
    val yearFormattedF = calDateI.get(Calendar.YEAR)
    val monthFormattedF = calDateI.get(Calendar.MONTH) + 1
    val dayFormattedF = calDateI.get(Calendar.DATE)
    var dayStringI = dayFormattedI.toString()
    var dayStringF = dayFormattedF.toString()
    var monthStringI = monthFormattedI.toString()
    var monthStringF = monthFormattedF.toString()
    var yearStringI = yearFormattedI.toString()
    var yearStringF = yearFormattedF.toString()
    if (dayFormattedI < 10) {
        dayStringI = "0$dayFormattedI"
    }
    if (dayFormattedF < 10) {
        dayStringF = "0$dayFormattedF"
    }
    if (monthFormattedI < 10) {
        monthStringI = "0$monthFormattedI"
    }
    if (monthFormattedF < 10) {
        monthStringF = "0$monthFormattedF"
    }
    val dateAf = "$yearStringF-$monthStringF-${dayStringF}T23:59:59"
    val dateBf = "$yearStringI-$monthStringI-${dayStringI}T23:59:59"
    return arrayOf(dateAf, dateBf, dateText)
}

// Función para limpiar la información de las respuestas del servidor
fun cleanHtml(htmlString: String): String {
    // Los resultados de estos reemplazos no se usan
    htmlString.replace("\\r\\n", "\r\n")
    htmlString.replace(" ", "&nbsp;")
    // Html.fromHtml drops tags and decodes entities, and images come out as U+FFFC characters,
    // which trimImageFromHtml then blanks.
    var trimedHTML = Html.fromHtml(htmlString).toString()
    trimedHTML = trimImageFromHtml(trimedHTML)
    return trimedHTML
}

/**
 * Turns non-breaking spaces and U+FFFC into plain spaces, then drops every character at or below
 * 0x20 from both ends; an empty or all-space string returns empty.
 */
fun trimImageFromHtml(s: String): String {
    var s = s
    s = s.replace('\u00A0', ' ')
    s = s.replace('\uFFFC', ' ')
    var i = 0
    var j = s.length - 1
    var trimAfter = false // becomes true after we see our first non-space
    // First moves i forward past leading spaces, then after the first non-space moves j back past
    // trailing ones. For example, "  ab " ends with i 2 and j 3, giving "ab".
    while (i <= j) {
        val c = s[if (trimAfter) j else i].toInt()
        val isSpace = c <= 0x20
        if (!trimAfter) {
            if (isSpace) i += 1 else trimAfter = true
        } else {
            if (isSpace) j -= 1 else break
        }
    }
    return s.subSequence(i, j + 1).toString()
}

/**
 * Returns true only when a size was stored and it is not 1, since -1 is the default from
 * preferences.
 */
fun fontSize(): Boolean {
    return preferences.fontSize >= 0 && preferences.fontSize != 1
}


// Obtener los posts de la base de datos
fun getPost(dateBefore: String, dateAfter: String, categorie: String) {
    // Settear el adaptador de Retrofit
    val apiService: ApiService =
        ApiAdapter().apiService

    // A new ApiAdapter is made for each call, so the service is built from the stored base URL
    // every time; posts are requested newest first.
    val call: Call<List<DailyPost>> = apiService.getDailyPost(
        categorie,
        "date",
        "desc",
        dateAfter,
        dateBefore
    )
    call.enqueue(object : Callback<List<DailyPost>> {
        override fun onResponse(
            call: Call<List<DailyPost>>?,
            response: Response<List<DailyPost>>?
        ) {
            val responseCode = response?.code()
            val dailyPosts = response?.body()

            // Keeps only the first and newest post, or null when the body is empty or missing,
            // with the HTTP code kept alongside it.
            val result =
                RxPost(
                    if (dailyPosts != null && dailyPosts.isNotEmpty())
                        dailyPosts[0]
                    else
                        null,
                    responseCode!!
                )
            // Compares the category with the stored ids in this order. A category equal to none of
            // them publishes nothing.
            when (categorie) {
                preferences.cat_evangelio -> RxBus.publish(
                    EvangelioPostResult(result)
                )
                preferences.cat_evento -> RxBus.publish(
                    EventPostResult(result)
                )
                preferences.cat_laudes -> RxBus.publish(
                    LaudesResult(result)
                )
                preferences.cat_visperas -> RxBus.publish(
                    VisperasResult(result)
                )
                preferences.cat_salmos -> RxBus.publish(
                    SalmosResult(result)
                )
                preferences.cat_reflexiones -> RxBus.publish(
                    ReflexionesResult(result)
                )
                preferences.cat_novena -> RxBus.publish(
                    NovenaResult(result)
                )
            }
        }

        // A network or parsing failure publishes a null post with code 0, routed the same way, so
        // a listener for that category still receives an event.
        override fun onFailure(call: Call<List<DailyPost>>?, t: Throwable?) {
            t?.printStackTrace()
            val responseCode = 0
            val result =
                RxPost(null, responseCode)
            when (categorie) {
                preferences.cat_evangelio -> RxBus.publish(
                    EvangelioPostResult(result)
                )
                preferences.cat_evento -> RxBus.publish(
                    EventPostResult(result)
                )
                preferences.cat_laudes -> RxBus.publish(
                    LaudesResult(result)
                )
                preferences.cat_visperas -> RxBus.publish(
                    VisperasResult(result)
                )
                preferences.cat_salmos -> RxBus.publish(
                    SalmosResult(result)
                )
                preferences.cat_reflexiones -> RxBus.publish(
                    ReflexionesResult(result)
                )
                preferences.cat_novena -> RxBus.publish(
                    NovenaResult(result)
                )
            }
        }
    })
}
