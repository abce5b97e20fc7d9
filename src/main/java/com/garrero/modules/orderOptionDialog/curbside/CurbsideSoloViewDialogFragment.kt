/*
 * Shows a bottom-anchored dialog that hosts a single curbside view built from a Restaurant and
 * OrderOptions taken from the fragment arguments. The companion's getBundle writes both values
 * under the keys that the retrieve methods read back. onCreateView returns an empty FrameLayout.
 * About 200 ms after onViewCreated, setupViews builds a CurbsideViewContainer and moves its view
 * into that frame, then setupInteractions connects the container's callbacks. Both callbacks pop
 * the navigation back stack, and an update first hands the new order option to the previous back
 * stack entry.
 */
package com.garrero.modules.orderOptionDialog.curbside

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.os.bundleOf
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant

/**
 * Single CurbsideView Dialog fragment
 */
class CurbsideSoloViewDialogFragment : BaseDialogFragment<Any>() {
    override var screenName = "Checkout Change Vehicle Info"

    private lateinit var curbsideViewContainer: CurbsideViewContainer

    override fun onCreateDialog(savedInstanceState: Bundle?) = Dialog(requireContext()).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.attributes?.apply {
            gravity = Gravity.BOTTOM
        }
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Rounded-top background drawable for the bottom sheet look; the window is stretched to
        // full width and wraps its content height.
        window?.setBackgroundDrawable(resources.getDrawable(R.drawable.s_round_top_16, null))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCancelable(true)
        // Back is handled only on ACTION_UP, so one press pops the back stack once instead of on
        // both key down and key up; returning true consumes the event.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                navController?.popBackStack()
                true
            } else {
                false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* Set up views after a short delay */
        handler.postDelayed({
            setupViews()
            setupInteractions()
        }, 200)
    }

    override fun onStart() {
        super.onStart()
        // The slide animation is set in onStart, when the dialog's window exists.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
    }

    override fun onDestroyView() {
        (view as? FrameLayout)?.removeAllViews()
        super.onDestroyView()
    }

    private fun retrieveCurbsideView(): CurbsideViewContainer? {
        return arguments?.getSerializable("queryKey") as? CurbsideViewContainer
    }

    private fun retrieveRestaurant(): Restaurant? {
        return arguments?.getSerializable(restaurantKey) as? Restaurant
    }

    private fun retrieveOrderOptions(): OrderOptions? {
        return arguments?.getSerializable(orderOptionKey) as? OrderOptions
    }

    private fun setupViews() {

        // A missing restaurant or missing order options dismisses the dialog. The else branch runs
        // only when both are present, so the non-null assertions there hold.
        when {
            retrieveRestaurant() == null -> {
                dismiss()
            }
            
            retrieveOrderOptions() == null -> {
                dismiss()
            }
            
            else -> {
                // The dialog view's parent is passed to the container along with the two arguments
                // and parentName.
                curbsideViewContainer = CurbsideViewContainer(requireContext(), view?.parent as? ViewGroup, retrieveRestaurant()!!, retrieveOrderOptions()!!, parentName)
            }
        }

        (view as? FrameLayout)?.also { frameLayout ->
            (curbsideViewContainer.curbsideView.parent as? FrameLayout)?.removeAllViews()
            curbsideViewContainer.updateView()
            // The curbside view's own back arrow is hidden in this dialog.
            curbsideViewContainer.curbsideView.findViewById<ImageView>(R.id.cvs_back).visibility = View.GONE

            frameLayout.removeAllViews()
            frameLayout.addView(curbsideViewContainer.curbsideView)
        }
    }

    private fun setupInteractions() {
        curbsideViewContainer.setOnDismissListener {
            navController?.popBackStack()
        }
        // The second callback value is ignored; only the new order option is passed back with this
        // class's simple name.
        curbsideViewContainer.setOnUpdateListener { newOrderOption, _ ->
            updatePreviousStackEntry(true, this.javaClass.simpleName, newOrderOption)
            navController?.popBackStack()
        }
    }

    companion object {
        const val restaurantKey = "resKey"
        const val orderOptionKey = "ooKey"

        /**
         * The keys here must match the ones used by retrieveRestaurant and retrieveOrderOptions.
         */
        fun getBundle(restaurant: Restaurant, orderOptions: OrderOptions) = bundleOf(restaurantKey to restaurant, orderOptionKey to orderOptions)
    }
}
