@file:JvmName("CalendarFragmentKt")

package soy.menesiano.sanpablo.fragments

import android.view.View

import io.reactivex.disposables.Disposable

import soy.menesiano.sanpablo.retrofit.ApiService

/**
 * Top-level, so one value per process, shared by every CalendarFragment.
 */
lateinit var _view:View

private var date_after:String?=null
private var date_before:String?=null

var loading = false
var service: ApiService? = null

lateinit var postBusListener: Disposable
lateinit var loadingBusListener: Disposable
