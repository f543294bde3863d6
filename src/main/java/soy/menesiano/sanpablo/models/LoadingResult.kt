/*
 * Wraps an RxLoading; its loading flag can still change after the wrapper is built.
 */
package soy.menesiano.sanpablo.models

data class LoadingResult(
    val loading: RxLoading
)
