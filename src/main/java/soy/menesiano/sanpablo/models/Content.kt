/*
 * Holds one mutable rendered string; as a plain class, two instances are equal only if they are
 * the same object.
 */
package soy.menesiano.sanpablo.models

class Content (
    var rendered: String
)
