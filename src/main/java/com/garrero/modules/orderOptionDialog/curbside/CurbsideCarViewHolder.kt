/*
 * Binds one Vehicle to a card in a list: sets its label and an optional top drawable, colors the
 * card stroke, text and drawable tint by selection state, and reports clicks with the bound
 * position to the listener if one was given.
 */
package com.garrero.modules.orderOptionDialog.curbside

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView

import com.garrero.R
import com.zalrofen.models.Vehicle
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.google.android.material.card.MaterialCardView

class CurbsideCarViewHolder(itemView: View, private val listener: AdapterClickListener? = null) :
    BaseViewHolder<Vehicle>(itemView, listener) {

    companion object {
        @JvmField
        val layoutId = R.layout.item_vehicle_car
    }

    override fun bind(item: Vehicle, position: Int) {
        itemView.findViewById<TextView>(R.id.itemvehiclecar_text).text = item.vehicleText
        item.vehicleDrawable?.let {
            itemView.findViewById<TextView>(R.id.itemvehiclecar_text).setCompoundDrawablesWithIntrinsicBounds(0, it, 0, 0)
        }

        // The selected branch uses one color state list for the text and tint and its default
        // color for the card stroke.
        if (item.isVehicleTypeSelected){
            /**
             * vehicle selected block
             */
            val selectedColor: ColorStateList = itemView.context.getColorStateList(R.color.BA5)
            itemView.findViewById<MaterialCardView>(R.id.itemvehiclecar_root)
                .setStrokeColor(selectedColor.defaultColor)

            itemView.findViewById<TextView>(R.id.itemvehiclecar_text)
                .setTextColor(selectedColor)

            itemView.findViewById<TextView>(R.id.itemvehiclecar_text)
                .setCompoundDrawableTintList(selectedColor)
        }else{
            /**
             * vehicle not selected block
             */
            itemView.findViewById<MaterialCardView>(R.id.itemvehiclecar_root)
                .setStrokeColor(itemView.context.getColor(R.color.PE2))

            itemView.findViewById<TextView>(R.id.itemvehiclecar_text)
                .setTextColor(itemView.context.getColor(R.color.PE8))

            itemView.findViewById<TextView>(R.id.itemvehiclecar_text).setCompoundDrawableTintList(
                itemView.context.getColorStateList(R.color.PE8))
        }

        // No listener means no click handler is set. The position is the one captured at this
        // bind, so it is only current until the item is rebound.
        listener?.let {
            itemView.setOnSafeClickListener {
                listener.onClick(itemView, position)
            }
        }
    }
}
