/*
 * Holds a mutable fullscreen flag that starts false when the constructor is called without it.
 */
package soy.menesiano.sanpablo.models.Home

class ScreenState (
    var fullscreen: Boolean = false
)
