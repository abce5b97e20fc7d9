/*
 * Click handler that reads the current text of the dialog's mem_edittext field and passes it as a
 * string to buttonMethod, then dismisses the dialog.
 */
package com.garrero.utils.ui.views

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.garrero.R

internal class ModalUtilsEditTextModalClosure5(private val buttonMethod: (String) -> Unit, private val dialog: Dialog) : (View) -> Unit {
    override fun invoke(it: View) {
        val editText = dialog.findViewById<EditText>(R.id.mem_edittext)
        buttonMethod(editText.text.toString())
        dialog.dismiss()
    }
}
