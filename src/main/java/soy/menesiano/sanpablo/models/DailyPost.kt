/*
 * Holds a mutable numeric id, a Title, a Content and a link string; RxPost carries it as a
 * nullable value.
 */
package soy.menesiano.sanpablo.models

class DailyPost (
    var id: Int,
    var title: Title,
    var content: Content,
    var link: String
)
