/*
 * Holds a mutable numeric id, a Title, a Content and a link string, the same fields as DailyPost.
 */
package soy.menesiano.sanpablo.models

class AcercaDe (
    var id: Int,
    var title: Title,
    var content: Content,
    var link: String
)
