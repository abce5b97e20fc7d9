/*
 * One tip choice: its label, amount, isOther flag and whether it is checked.
 */
package com.zalrofen.models

class TipButton(
    /** label, e.g. "15%" */
    val percentage: String?,
    val amount: Double,
    val isOther: Boolean = false,
    var isChecked: Boolean = false
)
