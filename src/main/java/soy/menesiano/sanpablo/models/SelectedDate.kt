/*
 * Holds three mutable strings, dateAfter, dateBefore and dateText, with no check on their format.
 */
package soy.menesiano.sanpablo.models

class SelectedDate(
    var dateAfter: String, var dateBefore: String, var dateText: String
)
