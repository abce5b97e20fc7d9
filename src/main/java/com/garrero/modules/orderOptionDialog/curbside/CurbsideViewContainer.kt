/*
 * Builds a curbside vehicle picker and fills the order-options panel with the curbside choice. The
 * constructor inflates a layout with two horizontal lists, one of vehicle types and one of colors,
 * and hooks up their adapters and buttons. Taps keep at most one selected item per list. The Set
 * button writes both choices into a private OrderOptions copy and passes it to the update
 * listener. `updateForCurbside` switches that copy to curbside, then sets the panel's titles,
 * button label, vehicle summary and pickup-time cell. The host registers listeners through the
 * three setters.
 */
package com.garrero.modules.orderOptionDialog.curbside

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrero.R
import com.garrero.modules.home.HomeFragment
import com.zalrofen.models.Curbside
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.Vehicle
import com.zalrofen.models.VehicleTypes
import com.zalrofen.services.extensions.convertToDp
import com.zalrofen.services.extensions.getDeliveryDate
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemDecorations.HorizontalDividerItemDecoration
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.utils.RestaurantUtils
import com.zalrofen.services.utils.UiUtils
import kotlinx.android.synthetic.main.dialog_fragment_curbside_vehicle_selector.view.*
import org.threeten.bp.LocalDateTime

/**
 * Holds the picker view and a working OrderOptions that `updateView`, the Set button and
 * `updateForCurbside` all read and change.
 */
class CurbsideViewContainer(
    private val context: Context,
    private val root: ViewGroup?,
    private val restaurant: Restaurant?,
    orderOptions: OrderOptions,
    private val parentName: String?
) : CurbsideVehicleInfoView(context) {

    /**
     * Replaced only through `updateOrderOptions`. The update listener receives this object, not
     * the constructor argument.
     */
    private var orderOptions: OrderOptions = orderOptions.copy()

    val curbsideView: View

    /**
     * Selection flags are written straight onto these items by `updateView` and the click
     * listeners, and the lists' flags are what the Set button reads back.
     */
    private var curbsideCarList: ArrayList<Vehicle> = VehicleTypes.carList
    private var curbsideColorList: ArrayList<Vehicle> = VehicleTypes.colorList
    /**
     * Both adapters are built in `setupView`, which `init` runs before anything else reads them.
     */
    private lateinit var vehicleAdapter: NonPaginatedAdapterRecylerview<Vehicle>
    private lateinit var colorAdapter: NonPaginatedAdapterRecylerview<Vehicle>

    /**
     * Called with shouldAnimate true from the Set button and false from `updateForCurbside`.
     */
    private var updateListener: ((orderOptions: OrderOptions, shouldAnimate: Boolean) -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null
    /**
     * Invoked only from `updateForCurbside` with invokeUpdates true when the order has no complete
     * vehicle yet.
     */
    private var displayCurbsideListener: (() -> Unit)? = null

    /**
     * `setupView` has to run before `setupInteractions`, because the Set button handler reads both
     * adapters.
     */
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false, so the root supplies layout params only and the host must add
        // `curbsideView` itself.
        curbsideView = inflater.inflate(R.layout.dialog_fragment_curbside_vehicle_selector, root, false)

        setupView()
        setupInteractions()
    }

    private fun setupView() {

        curbsideView.cvs_vehicle_list?.let {
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            it.layoutManager = layoutManager
        }

        // The vehicle list gets a 4dp margin in its divider, which the color list's divider does
        // not.
        curbsideView.cvs_vehicle_list?.let {
            val divider = context.resources.getDrawable(R.color.background_primary, null)
            val margin = 4.0f.convertToDp(context).toInt()
            val markerSize = context.resources.getDimensionPixelSize(R.dimen.margin_2)
            it.addItemDecoration(HorizontalDividerItemDecoration(divider, markerSize = markerSize, margin = margin))
        }

        val carOnClickListener = object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                // Keeps a single selection: the old flag is cleared first. If the tapped position
                // has no item, the list is left with nothing selected.
                vehicleAdapter.list.firstOrNull { it.isVehicleTypeSelected }?.isVehicleTypeSelected = false
                vehicleAdapter.getItem(position)?.let {
                    it.isVehicleTypeSelected = true

                    // A tap that selects an item also hides the "missing vehicle" error the Set
                    // button may have shown.
                    if (curbsideView.cvs_vehicle_error.visibility != View.INVISIBLE) {
                        curbsideView.cvs_vehicle_error.visibility = View.INVISIBLE
                    }
                }

                // A full refresh redraws both the row that was cleared and the row that was
                // selected. Example: item 2 selected, tap 5, then 2 becomes false and 5 becomes
                // true.
                vehicleAdapter.notifyDataSetChanged()
            }
        }
        vehicleAdapter = NonPaginatedAdapterRecylerview(
            context,
            carOnClickListener,
            arrayOf(CurbsideCarViewHolder::class))

        // color
        curbsideView.cvs_color_list?.let {
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            it.layoutManager = layoutManager
        }

        curbsideView.cvs_color_list?.let {
            val divider = context.resources.getDrawable(R.color.background_primary, null)
            val markerSize = context.resources.getDimensionPixelSize(R.dimen.margin_2)
            it.addItemDecoration(HorizontalDividerItemDecoration(divider, markerSize = markerSize))
        }

        val colorOnClickListener = object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                // Same single-selection rule as the vehicle list, applied to `isColorSelected`.
                colorAdapter.list.firstOrNull { it.isColorSelected }?.isColorSelected = false
                colorAdapter.getItem(position)?.let {
                    it.isColorSelected = true

                    if (curbsideView.cvs_color_error.visibility != View.INVISIBLE) {
                        curbsideView.cvs_color_error.visibility = View.INVISIBLE
                    }
                }

                colorAdapter.notifyDataSetChanged()
            }
        }

        colorAdapter = NonPaginatedAdapterRecylerview(
            context,
            colorOnClickListener,
            arrayOf(CurbsideColorViewHolder::class))

        // Runs last in setup, because `updateView` attaches and fills both adapters.
        updateView()
    }

    // update the current order options
    fun updateOrderOptions(orderOptions: OrderOptions) {
        // Only stores the copy. Call `updateView` afterwards to move the list selections to the
        // new vehicle.
        this.orderOptions = orderOptions.copy()
    }

    /**
     * Resets both error labels, attaches the adapters, and marks the list items that match the
     * current vehicle type and color.
     */
    fun updateView() {
        curbsideView.cvs_back.visibility = View.VISIBLE

        if (curbsideView.cvs_vehicle_error.visibility != View.INVISIBLE) {
            curbsideView.cvs_vehicle_error.visibility = View.INVISIBLE
        }

        if (curbsideView.cvs_color_error.visibility != View.INVISIBLE) {
            curbsideView.cvs_color_error.visibility = View.INVISIBLE
        }

        curbsideView.cvs_vehicle_list?.adapter = vehicleAdapter
        curbsideView.cvs_color_list?.adapter = colorAdapter

        var selectedCarPosition: Int? = null
        // The selection is rebuilt from orderOptions, so any taps not yet confirmed with Set are
        // thrown away. If several items match, the last index wins.
        curbsideCarList.forEachIndexed { index, vehicle ->
            vehicle.isVehicleTypeSelected = (vehicle.vehicleType == orderOptions.curbside?.vehicle?.vehicleType)
            if (vehicle.isVehicleTypeSelected) {
                selectedCarPosition = index
            }
        }

        vehicleAdapter.updateList(curbsideCarList)

        // Scrolls so the preselected item is visible. If nothing matches, the scroll position is
        // left as it is.
        selectedCarPosition?.let {
            curbsideView.cvs_vehicle_list?.scrollToPosition(it)
        }

        var selectedColorPosition: Int? = null
        // The color list is marked the same way, using `color` instead of `vehicleType`.
        curbsideColorList.forEachIndexed { index, vehicle ->
            vehicle.isColorSelected = (vehicle.color == orderOptions.curbside?.vehicle?.color)
            if (vehicle.isColorSelected) {
                selectedColorPosition = index
            }
        }

        colorAdapter.updateList(curbsideColorList)

        selectedColorPosition?.let {
            curbsideView.cvs_color_list?.scrollToPosition(it)
        }
    }

    private fun setupInteractions() {
        curbsideView.cvs_back?.setOnSafeClickListener {
            dismissListener?.invoke()
        }

        // Both a vehicle and a color must be selected. If either is missing, only the matching
        // error label is shown and no listener is called.
        curbsideView.cvs_set_button?.setOnSafeClickListener {
            val selectedCar = vehicleAdapter.list.firstOrNull { it.isVehicleTypeSelected }
            val selectedColor = colorAdapter.list.firstOrNull { it.isColorSelected }

            if (selectedCar != null && selectedColor != null) {
                // Creates an empty Curbside vehicle when there is none, so the two assignments
                // below have a target.
                if (orderOptions.curbside?.vehicle == null) {
                    orderOptions.curbside = Curbside(Vehicle())
                }

                orderOptions.curbside?.vehicle?.vehicleType = selectedCar.vehicleType ?: ""
                orderOptions.curbside?.vehicle?.color = selectedColor.color ?: ""

                updateListener?.invoke(orderOptions, true)
            } else {
                // The two checks are independent, so both errors can show at once.
                if (selectedCar == null) {
                    curbsideView.cvs_vehicle_error.visibility = View.VISIBLE
                } else {
                    curbsideView.cvs_vehicle_error.visibility = View.INVISIBLE
                }

                if (selectedColor == null) {
                    curbsideView.cvs_color_error.visibility = View.VISIBLE
                } else {
                    curbsideView.cvs_color_error.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Redraws the host panel for curbside pickup. The first cell shows the vehicle and the second
     * cell shows the pickup time.
     */
    fun updateForCurbside(
        orderOptionsRoot: View,
        orderOptionsFrame: View,
        shoppingCart: ShoppingCart?,
        curbsideTimePickerList: ArrayList<ArrayList<LocalDateTime>>?,
        invokeUpdates: Boolean = false
    ) {
        // When switching over from another delivery type, selectedTime is cleared so a time picked
        // for that type is not kept.
        if (orderOptions.selectedDeliveryType != "curbside") {
            orderOptions.selectedDeliveryType = "curbside"
            orderOptions.selectedTime = null
        }

        // The listener is told about the type change before any views are touched, with no
        // animation.
        updateListener?.invoke(orderOptions, false)

        // Title
        orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_first_cell_title)?.let {
            it.text = context.resources.getString(R.string.orderoptions_vehicle_info)
        }

        orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_title)?.let {
            it.text = context.resources.getString(R.string.orderoptions_curbside_pickup_time)
        }

        // Button label: from HomeFragment, a cart with items shows "continue order" and an empty
        // or null cart shows "start order". Every other parent, or a null parentName, shows the
        // "set curbside" text.
        orderOptionsFrame.findViewById<Button>(R.id.orderoptions_set_button)?.let {
            val parentTypeName = parentName
            it.text = if (parentTypeName != null) {
                (
                        if (parentTypeName == HomeFragment::class.java.simpleName) {
                            if (shoppingCart?.items?.isNotEmpty() == true) {
                                context.getString(R.string.continue_order)
                            } else {
                                context.getString(R.string.homepage_startorder)
                            }
                        } else {
                            context.getString(R.string.orderoptions_setcurbsideoption)
                        }
                        ) ?: context.getString(R.string.orderoptions_setcurbsideoption)
            } else { context.getString(R.string.orderoptions_setcurbsideoption) }
        }

        // Body
        val vehicle = orderOptions.curbside?.vehicle
        // The body is filled only when the vehicle has both a color and a type. Otherwise the host
        // may be asked to show the picker.
        if (vehicle != null && vehicle.color.isNotEmpty() && vehicle.vehicleType.isNotEmpty()) {

            val orderOptionsFirstCellInfo =
                orderOptionsFrame.findViewById<View>(R.id.orderoptions_first_cell_body_curbsideinfo)
            updateView(orderOptionsFirstCellInfo, vehicle)

            val orderOptionsFirstCellText =
                orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_first_cell_body_text)
            orderOptionsFirstCellText?.text = vehicle.getVehicleInfoText()

            restaurant?.let {
                val orderAheadObj = restaurant.orderAhead
                // The time cell can be tapped only when the restaurant allows curbside ordering
                // ahead.
                orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.isEnabled =
                    orderAheadObj.isCurbsideAheadAvailable

                // Three cases. A time already chosen shows that date with a calendar icon. If ASAP
                // is not available now, the first upcoming day is shown. Otherwise ASAP is shown
                // with a clock icon.
                if (orderOptions.selectedTime != null) {
                    orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_body)
                        ?.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.v_calendar,
                            0,
                            R.drawable.v_arrow_down,
                            0)

                    orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text =
                        orderOptions.selectedTime?.getDeliveryDate()

                } else if (!RestaurantUtils.isAvailableNowForASAP(restaurant, "curbside")) {
                    orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_body)
                        ?.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.v_calendar,
                            0,
                            R.drawable.v_arrow_down,
                            0)

                    if (curbsideTimePickerList != null) {
                        // Picks the first time of the first non-empty day. Example: [[], [t1, t2]]
                        // gives t1. A null or all-empty list leaves selectedTime null.
                        curbsideTimePickerList.firstOrNull { it.isNotEmpty() }?.firstOrNull()?.let { time ->
                            orderOptions.selectedTime = time
                        }
                    }

                    // The label text comes from the restaurant's first available day and
                    // `minLeadTime`, not from the selectedTime set just above.
                    val firstPickupDate = orderAheadObj.getAvailableDaysWithTimeRange("curbside").firstOrNull()

                    orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text =
                        firstPickupDate?.getOrderOptionDeliveryText("curbside", orderAheadObj.minLeadTime)

                } else {
                    orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_body)
                        ?.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.v_clock,
                            0,
                            if (orderAheadObj.isCurbsideAheadAvailable) R.drawable.v_arrow_down else 0,
                            0)

                    orderOptionsFrame.findViewById<TextView>(R.id.orderoptions_second_cell_body)?.text =
                        context.getString(R.string.asap)
                }
            }

            // No animation when the first cell is already showing or the frame has not been laid
            // out yet (height 0 or less). In that case the cell just appears.
            if (orderOptionsFrame.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility == View.VISIBLE ||
                orderOptionsFrame.height <= 0) {
                orderOptionsFirstCellInfo?.visibility = View.VISIBLE
                orderOptionsFirstCellText?.visibility = View.GONE
                orderOptionsFrame.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility =
                    View.VISIBLE
            } else {
                orderOptionsFirstCellInfo?.visibility = View.VISIBLE
                orderOptionsFirstCellText?.visibility = View.GONE
                // The cell is laid out but invisible while its height animates from the second
                // cell's height, which is used as a starting size.
                orderOptionsFrame.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.apply {
                    this.visibility = View.INVISIBLE
                    this.animate()?.alphaBy(1.0f)?.setDuration(200)?.start()
                }

                UiUtils.heightResizeAnimation(
                    orderOptionsFrame.findViewById<LinearLayout>(R.id.orderoptions_second_cell_frame)?.height ?: 0,
                    view = orderOptionsFrame.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame),
                    rootView = orderOptionsRoot) {
                    // When the resize finishes, the cell becomes visible and goes back to
                    // WRAP_CONTENT so it can grow with its content.
                    orderOptionsFrame.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.visibility =
                        View.VISIBLE
                    orderOptionsFrame.findViewById<LinearLayout>(R.id.orderoptions_first_cell_frame)?.layoutParams?.height =
                        ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        } else {
            // invokeUpdates defaults to false, so callers must opt in to having the picker
            // requested.
            if (invokeUpdates) {
                displayCurbsideListener?.invoke()
            }
        }
    }

    /**
     * Each setter replaces the listener stored before it. Only one listener of each kind is kept.
     */
    fun setOnDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    fun setOnUpdateListener(listener: (orderOptions: OrderOptions, shouldAnimate: Boolean) -> Unit) {
        updateListener = listener
    }

    fun setOnDisplayCurbsideListener(listener: () -> Unit) {
        displayCurbsideListener = listener
    }
}
