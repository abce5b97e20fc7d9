/*
 * Binds a payment method into a list row. It loads the logo with Glide, sets the info text, and
 * decides whether the row is clickable and greyed out. Google Pay rows and unexpired cards get the
 * click handler, a hidden expiry label and full colours. Expired cards lose the click handler,
 * show the expiry label and have both icons desaturated at half opacity. Every branch sets these
 * view states explicitly, so a reused row does not keep the look of an earlier item. The tick is
 * shown or hidden last, from isSelected, for every type.
 */
package com.garrero.modules.navBarMenu.paymentMethod

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garrero.R
import com.zalrofen.models.PaymentMethod
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.zalrofen.services.utils.PaymentUtils

class PaymentMethodViewHolder(
    itemView: View,
    val itemListener: AdapterClickListener?
) : BaseViewHolder<PaymentMethod>(itemView, itemListener) {

    companion object {
        const val layoutId = R.layout.item_payment_method
    }

    override fun bind(item: PaymentMethod, position: Int) {
        // The match is on the exact string "GooglePay". Any other value, including null, takes the
        // card branch, where null becomes "" for the icon lookup.
        when (item.type) {
            "GooglePay" -> {
                // Logo.
                Glide.with(itemView)
                    .load(PaymentUtils.getCardIcon(item.type))
                    .into(itemView.findViewById<ImageView>(R.id.ipm_image))
                    .clearOnDetach()

                // Info text.
                itemView.findViewById<TextView>(R.id.ipm_info)
                    .text = itemView.context.getString(R.string.paymentMethod_googlepay)

                // Click event.
                itemListener?.let {
                    // The lambda captures the position passed to this bind, so a click reports
                    // that position.
                    itemView.setOnSafeClickListener {
                        itemListener.onClick(itemView, position)
                    }
                }

                // Expiry text.
                itemView.findViewById<TextView>(R.id.ipm_expired).apply {
                    visibility = View.INVISIBLE
                }
                itemView.findViewById<TextView>(R.id.ipm_info).isEnabled = true
                itemView.findViewById<ImageView>(R.id.ipm_image).apply {
                    resetImageColors(this)
                }
                itemView.findViewById<ImageView>(R.id.ipm_selected).apply {
                    resetImageColors(this)
                }
            }
            else -> {
                // Logo.
                Glide.with(itemView)
                    .load(PaymentUtils.getCardIcon(item.type ?: ""))
                    .into(itemView.findViewById<ImageView>(R.id.ipm_image))
                    .clearOnDetach()

                // Info text.
                itemView.findViewById<TextView>(R.id.ipm_info)
                    .text = itemView.context.getString(R.string.card_ending_in, item.lastFour)

                // Only cards are checked for expiry. Google Pay rows are always shown as usable.
                if (item.isExpired) {
                    // Remove itemView click event.
                    itemView.setOnSafeClickListener(null)

                    // Expiry text.
                    itemView.findViewById<TextView>(R.id.ipm_expired).apply {
                        visibility = View.VISIBLE
                    }

                    // Info text.
                    itemView.findViewById<TextView>(R.id.ipm_info).isEnabled = false

                    // Card icon.
                    val cardLogo = itemView.findViewById<ImageView>(R.id.ipm_image)
                    // The card logo and the tick are both greyed, so an expired row looks disabled
                    // throughout.
                    greyoutImage(cardLogo)

                    // Tick icon.
                    val tickLogo = itemView.findViewById<ImageView>(R.id.ipm_selected)
                    greyoutImage(tickLogo)
                } else {
                    // Click event.
                    itemListener?.let {
                        itemView.setOnSafeClickListener {
                            itemListener.onClick(itemView, position)
                        }
                    }

                    // Expiry text.
                    itemView.findViewById<TextView>(R.id.ipm_expired).apply {
                        visibility = View.INVISIBLE
                    }

                    // Info text.
                    itemView.findViewById<TextView>(R.id.ipm_info).isEnabled = true

                    // Card icon.
                    val cardLogo = itemView.findViewById<ImageView>(R.id.ipm_image)
                    // The colours are reset here as well, because this row may previously have
                    // shown an expired card.
                    resetImageColors(cardLogo)

                    // Tick icon.
                    val tickLogo = itemView.findViewById<ImageView>(R.id.ipm_selected)
                    resetImageColors(tickLogo)
                }
            }
        }

        // Selected tick.
        itemView.findViewById<ImageView>(R.id.ipm_selected).visibility = if (item.isSelected) {
            View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so an unselected row reserves no space for the tick.
            View.GONE
        }
    }

    private fun greyoutImage(imageView: ImageView) {
        // Saturation 0 maps each pixel to its grey luminance, which removes all colour.
        val matrix = ColorMatrix().apply { setSaturation(0f) }
        imageView.apply {
            this.colorFilter = ColorMatrixColorFilter(matrix)
            // 128 out of 255 gives about half opacity on top of the greyscale.
            imageAlpha = 128
        }
    }

    /**
     * Undoes greyoutImage: it removes the filter and restores full alpha, 255.
     */
    private fun resetImageColors(imageView: ImageView) {
        imageView.apply {
            colorFilter = null
            imageAlpha = 255
        }
    }
}
