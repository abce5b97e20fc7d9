/*
 * Fills a vehicle info layout with one Vehicle's icon, description, color swatch and color name.
 * Every view is looked up by id and skipped if the layout lacks it. Drawable and color resources
 * are applied only when the vehicle has them, and they are resolved through the frame's own
 * context.
 */
package com.garrero.modules.orderOptionDialog.curbside

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garrero.R
import com.zalrofen.models.Vehicle
import com.google.android.material.card.MaterialCardView

/**
 * Class for Curbside Vehicle Info View
 */
open class CurbsideVehicleInfoView (private var context: Context) {

    /**
     * update view with vehicle data
     */
    fun updateView(vehicleInfoFrame: View, vehicle: Vehicle) {
        // vehicleDrawable is a drawable resource id. When it is null, the icon already in the view
        // stays as it is.
        vehicle.vehicleDrawable?.also {
            vehicleInfoFrame.findViewById<ImageView>(R.id.icvv_car_icon)?.apply {
                setImageDrawable(vehicleInfoFrame.context.getDrawable(it))
            }
        }
        vehicleInfoFrame.findViewById<TextView>(R.id.icvv_car_text)?.also {
            it.text = vehicle.vehicleText
        }
        // vehicleColorValue is a color resource id, and it is applied as the swatch's background
        // resource.
        vehicle.vehicleColorValue?.also {
            vehicleInfoFrame.findViewById<FrameLayout>(R.id.icvv_color_icon)?.apply {
                setBackgroundResource(it)
            }
        }
        vehicleInfoFrame.findViewById<TextView>(R.id.icvv_color_text)?.also {
            it.text = vehicle.colorText
        }
        vehicle.vehicleColorValue?.also {
            // Only the white color gets an outline on the swatch card (PE2, 1 stroke width), so
            // the white swatch has a visible edge. Every other color sets the stroke color and
            // width to 0, which clears an outline left from an earlier white vehicle when the same
            // frame is reused.
            when (it) {
                R.color.curbside_white -> {
                    vehicleInfoFrame.findViewById<MaterialCardView>(R.id.icvv_color_icon_frame)
                        ?.also { it.strokeColor = vehicleInfoFrame.context.getColor(R.color.PE2) }
                    vehicleInfoFrame.findViewById<MaterialCardView>(R.id.icvv_color_icon_frame)
                        ?.also {
                            it.strokeWidth =
                                vehicleInfoFrame.context.resources.getDimensionPixelSize(R.dimen.button_stroke_width_1)
                        }
                }
                else -> {
                    vehicleInfoFrame.findViewById<MaterialCardView>(R.id.icvv_color_icon_frame)
                        ?.also { it.strokeColor = 0 }
                    vehicleInfoFrame.findViewById<MaterialCardView>(R.id.icvv_color_icon_frame)
                        ?.also {
                            it.strokeWidth = 0
                        }
                }
            }
        }
    }
}
