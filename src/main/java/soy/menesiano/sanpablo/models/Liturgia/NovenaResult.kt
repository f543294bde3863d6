/*
 * Wraps one RxPost; equality holds only when both results share the same RxPost object.
 */
package soy.menesiano.sanpablo.models.Liturgia

import soy.menesiano.sanpablo.models.Home.RxPost

data class NovenaResult (
    val post: RxPost
)
