/*
 * Receives the index LoopView settles on after a gesture or animation.
 */
package com.zalrofen.services.ui.loopview

interface OnItemSelectedListener {
    fun onItemSelected(index: Int)
}
