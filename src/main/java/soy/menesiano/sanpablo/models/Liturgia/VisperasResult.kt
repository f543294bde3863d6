/*
 * Wraps one RxPost; copy() keeps the same RxPost object instead of building a new one.
 */
package soy.menesiano.sanpablo.models.Liturgia

import soy.menesiano.sanpablo.models.Home.RxPost

data class VisperasResult (
    val post: RxPost
)
