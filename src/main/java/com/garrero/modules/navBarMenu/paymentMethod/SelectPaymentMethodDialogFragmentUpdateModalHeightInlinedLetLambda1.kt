/*
 * Cross-fades the payment method dialog from its loading skeleton to its card list, as a
 * no-argument callable. It acts only while the skeleton is visible: the list is shown fully
 * transparent, the skeleton fades out over 200 ms, and the end action hides the skeleton and fades
 * the list in.
 */
package com.garrero.modules.navBarMenu.paymentMethod

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.garrero.R
import com.zalrofen.services.ui.views.SkeletonLayout

internal class SelectPaymentMethodDialogFragmentUpdateModalHeightInlinedLetLambda1(
    private val fragment: SelectPaymentMethodDialogFragment,
    private val cardsSize: Int?
) : () -> Unit {

    override fun invoke() {
        // Swap the loading skeleton for the card list if it is still shown.
        fragment.view?.findViewById<SkeletonLayout>(R.id.payment_method_select_loading)
            ?.run {
                // Once the skeleton is GONE, later calls do nothing, so the fade runs at most once
                // per skeleton display.
                if (visibility == View.VISIBLE) {
                    // Starting at alpha 0 means the list takes its place in layout without
                    // appearing before the fade.
                    fragment.view!!.findViewById<RecyclerView>(R.id.payment_method_select_recyclerview)?.alpha = 0f
                    fragment.view!!.findViewById<RecyclerView>(R.id.payment_method_select_recyclerview)?.visibility = View.VISIBLE

                    // Fade out skeleton.
                    animate()
                        ?.alphaBy(-1f)
                        ?.setDuration(200)
                        ?.setInterpolator(
                            AccelerateDecelerateInterpolator()
                        )
                        ?.withEndAction(
                            Runnable {
                                // Views are looked up again here because the fragment's view may
                                // be gone when the animation ends.
                                fragment.view
                                    ?.findViewById<SkeletonLayout>(R.id.payment_method_select_loading)
                                    ?.apply {
                                        // GONE rather than invisible frees the skeleton's layout
                                        // space.
                                        visibility = View.GONE
                                    }

                                // End of animation, animate recycler in.
                                fragment.view
                                    ?.findViewById<RecyclerView>(R.id.payment_method_select_recyclerview)
                                    ?.animate()
                                    ?.alphaBy(1f)
                                    ?.setDuration(200)
                                    ?.start()
                            }
                        )
                        ?.start()
                }
            }
    }
}
