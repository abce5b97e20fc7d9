package com.garrero.modules.checkout

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf

import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.zalrofen.services.extensions.TextViewLinks
import com.zalrofen.services.extensions.makeLinks
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.utils.ApplicationUtils
import com.google.android.material.button.MaterialButton

/**
 * Full-screen dialog that shows the order number from its arguments and offers calling, the
 * support page, or going back.
 */
class UnknownPaymentStatusDialogFragment : BaseDialogFragment<Any>() {

    companion object {
        /**
         * Retrieves the [Bundle] that will be attached onto getting navigate to
         * this current page and retrieving the arguments from the fragment. The
         * [orderId] is used to pass the order Id currently being paid for.
         *
         * @param orderId the order Id about to be paid for and associated to the cart.
         * @return [Bundle] used for the arguments of this fragment.
         */
        fun getBundle(orderId: String): Bundle {
            // The key must match the one read in retrieveOrderId, or the title is never set.
            return bundleOf(
                "modelKey" to orderId
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so the animation style is applied here.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            // Set the features / requests before setting the content view
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            // Set the content view (layout that is covering the screen)
            setContentView(RelativeLayout(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)
            })

            // Set that attributes of the dialog window
            window?.attributes?.gravity = Gravity.TOP
            // No dimming, because the content covers the whole screen.
            window?.setDimAmount(0F)
            // The light navigation bar flag needs API 26, so older versions only get dark status
            // bar icons.
            window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Stable layout with dark status and navigation bar icons (light view)
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                // Stable layout with dark status bar icons
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            // The window resizes when the keyboard opens, so content is not hidden under it.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            // Set that this dialog can be cancelled
            setCancelable(true)

            // Set an on key listener for when a user taps the back button
            // (instead of finishing the activity, pop the back stack)
            setOnKeyListener { _, keyCode, event ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        when (event.action) {
                            // Only key-up is consumed, so each press pops once and the dialog's
                            // own cancel-on-back never runs. Key-down returns false.
                            KeyEvent.ACTION_UP -> {
                                navController?.popBackStack()
                                return@setOnKeyListener true
                            }
                        }
                    }
                }
                // Other keys, and back key-down, fall through to the default handling.
                false
            }
        }
    }

    /**
     * The view is not attached here because the fragment attaches it itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_unknown_payment_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the view and the interactions on the view
        setupView()
        // Both calls use requireView, so they must run after onCreateView has returned a view.
        setupInteractions()
    }

    /**
     * Retrieves the order Id passed in via the arguments
     */
    private fun retrieveOrderId(): String? = arguments?.getString(
        "modelKey")

    private fun setupView() {
        // Retrieve the order Id and set it on the order number text title
        retrieveOrderId()?.let { orderId ->
            requireView().findViewById<TextView>(R.id.unknownpaymentstatus_title).apply {
                // Without an order id the title keeps the text from the layout.
                text = getString(R.string.order_number, orderId)
            }
        }
    }

    private fun setupInteractions() {
        // Setup the close interactions for closing out the dialog
        requireView().findViewById<ImageView>(R.id.unknownpaymentstatus_close).apply {
            setOnSafeClickListener {
                navController?.popBackStack()
            }
        }

        // Setup the text to have specific behaviors for the phone number and
        // the support page link
        requireView().findViewById<TextView>(R.id.unknownpaymentstatus_message_callus).apply {
            // The call link and the call button dial the same digits. Change both together.
            makeLinks(
                TextViewLinks("(555) 010\u20130199",
                    resources.getColor(R.color.BA5, null),
                    font = ResourcesCompat.getFont(requireContext(), R.font.lato_bold),
                    onClickListener = {
                        // Open the call intent
                        ApplicationUtils.callIntent(requireContext(), "5550100199")
                    }),
                TextViewLinks("visit support.",
                    color = resources.getColor(R.color.BA5, null),
                    underline = true,
                    onClickListener = {
                        // Open the support page in the browser
                        ApplicationUtils.openBrowser(requireContext(),
                            "https://help.example/support/")
                    })
            )
        }

        // Call us button (for opening the dialer)
        requireView().findViewById<MaterialButton>(R.id.unknownpaymentstatus_call).apply {
            setOnSafeClickListener {
                ApplicationUtils.callIntent(requireContext(), "5550100199")
            }
        }
        // Go back to the checkout page, cancel and go back
        requireView().findViewById<MaterialButton>(R.id.unknownpaymentstatus_cancel).apply {
            setOnSafeClickListener {
                // Cancel, close and back all pop the back stack; with no navController they do
                // nothing.
                navController?.popBackStack()
            }
        }
    }

}
