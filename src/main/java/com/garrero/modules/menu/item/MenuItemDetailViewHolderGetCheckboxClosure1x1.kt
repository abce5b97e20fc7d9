/*
 * Used as a click listener, it flips the checked state of the checkbox inside the captured view
 * and ignores the clicked view argument.
 */
package com.garrero.modules.menu.item

import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import com.garrero.R

internal class MenuItemDetailViewHolderGetCheckboxClosure1x1(private val view: View): (View) -> Unit {

    override fun invoke(v: View) {
        val box = view.findViewById<AppCompatCheckBox>(R.id.imidc_checkbox)
        box.isChecked = !view.findViewById<AppCompatCheckBox>(R.id.imidc_checkbox).isChecked
    }
}
