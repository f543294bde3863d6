/*
 * Wraps one RxPost; data-class equality falls back to RxPost's reference identity.
 */
package soy.menesiano.sanpablo.models.Liturgia

import soy.menesiano.sanpablo.models.Home.RxPost

data class SalmosResult (
    val post: RxPost
)
