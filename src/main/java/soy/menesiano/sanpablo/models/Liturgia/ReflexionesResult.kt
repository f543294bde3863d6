/*
 * Wraps one RxPost in a read-only property, though its post and code stay mutable.
 */
package soy.menesiano.sanpablo.models.Liturgia

import soy.menesiano.sanpablo.models.Home.RxPost

data class ReflexionesResult (
    val post: RxPost
)
