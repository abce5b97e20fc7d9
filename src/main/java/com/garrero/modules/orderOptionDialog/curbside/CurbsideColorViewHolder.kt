/*
 * Binds one vehicle color swatch in a list: it shows the color name, fills a frame with the
 * vehicle's color resource, and shows a check mark and outer ring when that color is selected.
 * White swatches get a root stroke and a different check tint. Other colors have the stroke
 * removed. Each branch sets both the selected and unselected state, so a reused row does not keep
 * the look from an earlier bind.
 */
package com.garrero.modules.orderOptionDialog.curbside

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.garrero.R
import com.zalrofen.models.Vehicle
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.google.android.material.card.MaterialCardView

class CurbsideColorViewHolder(itemView: View, private val listener: AdapterClickListener? = null) :
    BaseViewHolder<Vehicle>(itemView, listener) {

    companion object {
        @JvmField
        val layoutId = R.layout.item_vehicle_color
    }

    override fun bind(item: Vehicle, position: Int) {
        itemView.findViewById<TextView>(R.id.itemvehiclecolor_text).text = item.colorText
        // When vehicleColorValue is null, the background, strokes and check are not touched, so
        // they keep whatever the last bind set. Only the text and the click handler change.
        item.vehicleColorValue?.let {
            itemView.findViewById<FrameLayout>(R.id.itemvehiclecolor_colorframe)?.setBackgroundResource(it)

            // White is the only color that gets a visible stroke on the root card, using PE2 at
            // button_stroke_width_1.
            if(it == R.color.curbside_white){
                itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_root)?.setStrokeColor(itemView.context.getColor(R.color.PE2))
                itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_root)?.strokeWidth = itemView.context.resources.getDimensionPixelSize(
                    R.dimen.button_stroke_width_1)

                if (item.isColorSelected){
                    itemView.findViewById<ImageView>(R.id.itemvehiclecolor_check)?.visibility = View.VISIBLE
                    // The check is tinted BA5 on white; non-white swatches use background_primary
                    // instead.
                    itemView.findViewById<ImageView>(R.id.itemvehiclecolor_check)?.imageTintList = itemView.context.getColorStateList(R.color.BA5)

                    itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_outterring)?.strokeWidth = itemView.context.resources.getDimensionPixelSize(
                        R.dimen.button_stroke_width_1)
                } else {
                    itemView.findViewById<ImageView>(R.id.itemvehiclecolor_check)?.visibility = View.GONE
                    // A width of 0 hides the outer ring. Selection is shown only by this ring and
                    // the check.
                    itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_outterring)?.strokeWidth = 0
                }

            } else{
                itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_root)?.setStrokeColor(0)
                itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_root)?.strokeWidth = 0
                if (item.isColorSelected){
                    itemView.findViewById<ImageView>(R.id.itemvehiclecolor_check)?.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.itemvehiclecolor_check).imageTintList = itemView.context.getColorStateList(R.color.background_primary)

                    itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_outterring)?.strokeWidth = itemView.context.resources.getDimensionPixelSize(
                        R.dimen.button_stroke_width_1)
                } else {
                    itemView.findViewById<ImageView>(R.id.itemvehiclecolor_check)?.visibility = View.GONE
                    itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_outterring)?.strokeWidth = 0
                }
            }

        }
        // Asks for a new layout after the stroke widths change.
        itemView.findViewById<MaterialCardView>(R.id.itemvehiclecolor_root).requestLayout()
        listener?.let {
            itemView.setOnSafeClickListener {
                // Reports the position captured at bind time, not the adapter's current position.
                listener.onClick(itemView, position)
            }
        }
    }
}
