/*
 * Wraps one RxPost; copy() shares the same RxPost rather than duplicating it.
 */
package soy.menesiano.sanpablo.models.Liturgia

import soy.menesiano.sanpablo.models.Home.RxPost

data class LaudesResult (
    val post: RxPost
)
