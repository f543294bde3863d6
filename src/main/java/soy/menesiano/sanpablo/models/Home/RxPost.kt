/*
 * Pairs an optional DailyPost with an integer code, so readers must handle a null post.
 */
package soy.menesiano.sanpablo.models.Home

import soy.menesiano.sanpablo.models.DailyPost

class RxPost (
    var post: DailyPost?,
    var code: Int
)
