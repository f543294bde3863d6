package soy.menesiano.sanpablo.fragments

import android.view.View
import soy.menesiano.sanpablo.retrofit.ApiService

/**
 * These are top-level, so every AboutFragment instance shares them; onCreateView assigns _view.
 */
lateinit var _view:View

// escala del texto: big (true) o small (false)
var big = false

// verdadero si está cargando data, para evitar llamados simultáneos
var loading = false

// para invocar al api service de forma global
lateinit var service: ApiService
