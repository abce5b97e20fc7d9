/*
 * Used as a click listener, it inverts the radio button found in the captured view, so a click can
 * uncheck it as well as check it.
 */
package com.garrero.modules.menu.item

import android.view.View
import androidx.appcompat.widget.AppCompatRadioButton
import com.garrero.R

internal class MenuItemDetailViewHolderGetRadioButtonClosure1x1(private val view: View): (View) -> Unit {

    override fun invoke(v: View) {
        val button = view.findViewById<AppCompatRadioButton>(R.id.imidr_radibutton)
        button.isChecked = !view.findViewById<AppCompatRadioButton>(R.id.imidr_radibutton).isChecked
    }
}
