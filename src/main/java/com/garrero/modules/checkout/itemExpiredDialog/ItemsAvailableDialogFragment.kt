/*
 * Shows a dialog listing the shopping cart items passed in through its arguments, with a close
 * button and a continue button. Callers build those arguments with getBundle. onCreateDialog sets
 * up the window and back-key handling. onStart then waits 300 ms and, the first time only, wires
 * the buttons and fills the list. If the list is missing the dialog pops itself off the back
 * stack, and continue also reports true to the previous back stack entry.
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
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemDecorations.VerticalDividerItemDecoration
import com.google.android.material.button.MaterialButton

class ItemsAvailableDialogFragment : BaseDialogFragment<Any>() {
    override var screenName: String = "Reorder Items Available"

    /**
     * Created in setupList only when a list is present, so it stays uninitialised when the dialog
     * pops for a missing list.
     */
    private lateinit var adapter: NonPaginatedAdapterRecylerview<ShoppingCartItem>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())

        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            val activityRootView = RelativeLayout(requireContext())
            activityRootView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)

            setContentView(activityRootView)

            val displayMetrics = DisplayMetrics()
            (requireContext().getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(displayMetrics)

            window?.attributes?.gravity = Gravity.CENTER

            // The light navigation bar flag only exists from API 26 (O), so older versions set
            // just the status bar and stable layout flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }

            window?.setBackgroundDrawable(resources.getDrawable(R.color.background_primary, null))
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

            window?.setBackgroundDrawable(requireContext().resources.getDrawable(R.drawable.s_round_all_16, null))
        }

        dialog.setCancelable(true)

        // Consuming only the UP event of Back means the DOWN event is left to the dialog, and
        // returning true on UP stops the dialog's own cancel from also running. Every other key
        // returns false.
        dialog.setOnKeyListener { _, keyCode, event ->
            var shouldMove = false

            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> if (event.action == KeyEvent.ACTION_UP) {
                    shouldMove = true

                    this.navController?.popBackStack()
                }
            }
            shouldMove
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_reorder_item_available, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)

        // The flag is cleared before setup, so later onStart calls, such as after returning from
        // the background, do not add listeners or rebuild the adapter again. The attached check
        // skips setup if the view went away during the 300 ms wait.
        handler.postDelayed({
            if(view?.isAttachedToWindow == true && isFirstTime) {
                isFirstTime = false
                setupInteractions()
                setupList()
            }
        }, 300L)
    }

    /**
     * Yields null when arguments are absent or the stored value is not an ArrayList. The element
     * type is not checked by the cast.
     */
    private fun retrieveAvailableList()
        = arguments?.getSerializable(QUERY_KEY) as? ArrayList<ShoppingCartItem>

    private fun setupInteractions() {
        requireView().apply {
            findViewById<ImageView>(R.id.reorder_itemavailable_close)?.setOnSafeClickListener { navController?.popBackStack() }
            findViewById<MaterialButton>(R.id.reorder_itemavailable_cotinue)?.setOnSafeClickListener {
                navController?.popBackStack()
                // Runs after the pop, passing true and this class's simple name to the previous
                // entry.
                this@ItemsAvailableDialogFragment.updatePreviousStackEntry(true, this@ItemsAvailableDialogFragment.javaClass.simpleName)
            }
        }
    }

    private fun setupList() {
        val list = retrieveAvailableList()

        // With no list there is nothing to show, so the dialog closes instead of appearing empty.
        if (list != null) {

            // Every row is bound by ItemExpiredViewHolder.
            adapter = NonPaginatedAdapterRecylerview(requireContext(), null, classes = arrayOf(ItemExpiredViewHolder::class))
            requireView().findViewById<RecyclerView>(R.id.reorder_itemavailable_list).layoutManager = LinearLayoutManager(context)

            // Adds a white divider with the value 30 between rows.
            requireView().findViewById<RecyclerView>(R.id.reorder_itemavailable_list).addItemDecoration(
                    VerticalDividerItemDecoration(
                            resources.getDrawable(android.R.color.white, null),
                            30
                    )
            )

            requireView().findViewById<RecyclerView>(R.id.reorder_itemavailable_list).adapter = adapter

            adapter.updateList(list)
        } else {
            navController?.popBackStack()
        }
    }

    companion object {
        private const val QUERY_KEY = "queryKey"

        /**
         * Stores the list under QUERY_KEY, the same key retrieveAvailableList reads. This works
         * because ArrayList is Serializable.
         */
        fun getBundle(availableList: ArrayList<ShoppingCartItem>): Bundle
            = bundleOf(QUERY_KEY to availableList)
    }
}
