/*
 * Wraps a ScreenState; the reference is fixed, but its fullscreen flag can still change.
 */
package soy.menesiano.sanpablo.models.Liturgia

import soy.menesiano.sanpablo.models.Home.ScreenState

data class LiturgiaToolBarState(
    val state: ScreenState
)
