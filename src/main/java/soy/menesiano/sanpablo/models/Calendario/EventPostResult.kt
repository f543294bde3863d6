/*
 * Wraps one RxPost; data-class equality compares it by reference, since RxPost is a plain class.
 */
package soy.menesiano.sanpablo.models.Calendario

import soy.menesiano.sanpablo.models.Home.RxPost

data class EventPostResult (
    val post: RxPost
)
