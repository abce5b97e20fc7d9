/*
 * Shows a full-screen dialog, pinned to the top of the screen, that lists shopping cart items
 * handed in through its arguments and offers three ways out. getBundle stores the list under
 * "queryKey", and retrieveExpiredList reads it back from that same key. onCreateDialog builds and
 * styles the window. onStart sets the animation, waits 300 ms and then, only the first time, wires
 * the buttons and fills the list. If no list can be read, the dialog pops itself off the
 * navigation stack.
 */
package com.garrero.modules.checkout.itemExpiredDialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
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
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemDecorations.VerticalDividerItemDecoration
import com.google.android.material.button.MaterialButton

class ItemExpiredDialogFragment : BaseDialogFragment<Any>() {
    override var screenName: String = "Item not available"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_item_expired, container, false)
    }

    /**
     * Builds a plain untitled Dialog whose content is an empty RelativeLayout sized to fill its
     * parent, then styles the window so it fills the screen with no dimming behind it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = RelativeLayout(requireContext())
        dialogView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )

        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogView)

            val displayMetrics = DisplayMetrics()
            (requireContext().getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(displayMetrics)

            window?.attributes?.gravity = Gravity.TOP
            window?.setDimAmount(0f)

            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26 (O), so older devices
            // get just the light status bar and the stable-layout flags.
            window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }

            window?.setBackgroundDrawable(resources.getDrawable(R.color.background_primary, null))

            // Required for the window to paint the backgrounds of the status and navigation bars
            // itself.
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            )

            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

            setCancelable(true)
            // Back is handled on key release. Returning true on ACTION_UP consumes the event, so
            // the dialog's own cancel path does not also run and dismissal goes through the nav
            // controller. ACTION_DOWN returns false and falls through to the default handling.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        navController?.popBackStack()
                        return@setOnKeyListener true
                    }
                }
                return@setOnKeyListener  false
            }
        }
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)

        // The 300 ms delay, the attached-view check and the isFirstTime flag together make the
        // setup run once per fragment instance, even though onStart runs again after every
        // restart. The flag is cleared before the setup runs.
        handler.postDelayed({
            if (view?.isAttachedToWindow == true && isFirstTime) {
                isFirstTime = false
                setupInteractions()
                setupList()
            }
        }, 300)
    }

    /**
     * Assigned only in setupList, and only when an item list was found in the arguments.
     */
    private lateinit var adapter: NonPaginatedAdapterRecylerview<ShoppingCartItem>

    /**
     * Returns null when there are no arguments or the stored value is not an ArrayList. The
     * element type is not checked at runtime.
     */
    private fun retrieveExpiredList(): ArrayList<ShoppingCartItem>? {
        return arguments?.getSerializable(
            "queryKey"
        ) as? ArrayList<ShoppingCartItem>
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.itemexpired_close)?.setOnSafeClickListener {
            navController?.popBackStack()
        }

        // Re-emits the currently selected restaurant to its observable, empties the cart, and then
        // pops back to mainFragment, keeping mainFragment itself on the stack. selectedRestaurant
        // must be set, because `!!` throws otherwise.
        requireView().findViewById<MaterialButton>(R.id.itemexpired_button_1)?.setOnSafeClickListener {
            MemoryStorage.selectedRestaurantObservable.onNext(MemoryStorage.selectedRestaurant!!)
            MemoryStorage.clearShoppingCart()
            navController?.popBackStack(R.id.mainFragment, false)
        }

        requireView().findViewById<MaterialButton>(R.id.itemexpired_button_2)?.setOnSafeClickListener {
            // Passes true to the previous back stack entry under this class's simple name,
            // "ItemExpiredDialogFragment", before closing.
            updatePreviousStackEntry(true, this@ItemExpiredDialogFragment::class.java.simpleName)
            navController?.popBackStack()
        }
    }

    private fun setupList() {
        retrieveExpiredList()?.let {
            adapter = NonPaginatedAdapterRecylerview(requireContext(), null, arrayOf(
                ItemExpiredViewHolder::class
            ))

            requireView().findViewById<RecyclerView>(R.id.itemexpired_list).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.itemexpired_list).addItemDecoration(
                VerticalDividerItemDecoration(
                    resources.getDrawable(android.R.color.white, null),
                    30
                )
            )

            val headerView = layoutInflater.inflate(
                R.layout.item_item_expired_header, requireView().findViewById<RecyclerView>(
                    R.id.itemexpired_list
                ), false)

            // Chooses the singular form only for exactly one item: a size of 1 gives "1 Item", and
            // a size of 4 gives "4 Items".
            headerView.findViewById<TextView>(R.id.ieh_items_title).text = if (it.size == 1) "1 Item" else "${it.size} Items"

            // The header is attached before the adapter is set on the list and before the items
            // are loaded.
            adapter.setHeaderView(headerView)

            requireView().findViewById<RecyclerView>(R.id.itemexpired_list).adapter = adapter

            adapter.updateList(it)
        } ?: {
            navController?.popBackStack()
        }()
    }

    companion object {
        /**
         * The key must stay identical to the one read in retrieveExpiredList.
         */
        fun getBundle(expiredList: ArrayList<ShoppingCartItem>): Bundle {
            return bundleOf("queryKey" to expiredList)
        }
    }
}
