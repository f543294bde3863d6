/*
 * Wraps one RxPost in a read-only property, though the RxPost's own fields stay mutable.
 */
package soy.menesiano.sanpablo.models.Evangelio

import soy.menesiano.sanpablo.models.Home.RxPost

data class EvangelioPostResult (
    val post: RxPost
)
