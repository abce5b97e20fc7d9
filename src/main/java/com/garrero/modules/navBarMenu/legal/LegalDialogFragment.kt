/*
 * Shows the legal screen as a full-screen, undimmed dialog pinned to the top, with a slide
 * animation. Both the back key and the close icon leave through the navigation back stack. A CCPA
 * row appears only when a stored URL exists, and tapping it opens that URL in a browser.
 */
package com.garrero.modules.navBarMenu.legal

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.utils.ApplicationUtils

class LegalDialogFragment : BaseDialogFragment<Any>() {
    override var screenName: String = "Legal"

    companion object {
        /**
         * The dialog takes no arguments, so the bundle is empty.
         */
        fun getBundle(): Bundle = bundleOf()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parentLayout = RelativeLayout(requireContext())
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(parentLayout)
            window?.attributes?.gravity = Gravity.TOP
            window?.setDimAmount(0f)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setCancelable(true)
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    navController?.popBackStack()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_legal, container, false)

    override fun onStart() {
        super.onStart()
        // Applied each time the fragment starts, once the dialog's window exists.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.legal_close).setOnSafeClickListener {
            navController?.popBackStack()
        }

        // CCPA link saved from the manifest by SplashActivity
        val ccpaUrl = SpStorage.getStringKey(requireContext(), "ccpaUrlKey")
        view.findViewById<TextView>(R.id.legal_ccpa).apply {
            // An empty stored value hides the row; the click listener is still set but cannot fire
            // on a GONE view.
            visibility = if (ccpaUrl.isEmpty()) View.GONE else View.VISIBLE
            setOnSafeClickListener { ApplicationUtils.openBrowser(requireContext(), ccpaUrl) }
        }
    }
}
