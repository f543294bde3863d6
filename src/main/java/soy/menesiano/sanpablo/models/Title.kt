/*
 * Holds one mutable rendered string, the same shape as Content.
 */
package soy.menesiano.sanpablo.models

class Title (
    var rendered: String
)
