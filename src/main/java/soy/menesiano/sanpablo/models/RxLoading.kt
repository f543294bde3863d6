/*
 * Holds a mutable loading flag with no default, so each constructor call must supply it.
 */
package soy.menesiano.sanpablo.models

class RxLoading (
    var loading: Boolean
)
