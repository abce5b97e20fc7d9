/*
 * Shows a bottom-anchored, full-screen dialog listing a user's saved payment cards, where cards
 * can be added through a header row and removed by swiping. onStart runs setup once: the list and
 * adapter are built before the view models are observed, because both observers write into the
 * adapter. Cards passed in the arguments fill the list first, and user-storage updates then
 * replace it. A swipe stores the card in removedCard, whose setter sends the removal request; a
 * server response of type 12 hides the loading overlay, updates the list or restores the row, and
 * clears removedCard.
 */
package com.garrero.modules.navBarMenu.paymentMethod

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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrero.R
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.viewModels.CustomerViewModel
import com.garrero.viewModels.MemoryStorageViewModel
import com.zalrofen.models.Optional
import com.zalrofen.models.PaymentMethod
import com.zalrofen.models.ServerResponse
import com.zalrofen.models.User
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemHelpers.SwipeToDeleteCallback
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.EmptyViewHolder

import io.reactivex.disposables.CompositeDisposable

import timber.log.Timber

class PaymentMethodDialogFragment : BaseDialogFragment<Any>() {

    private var disposable = CompositeDisposable()
    private lateinit var adapter: NonPaginatedAdapterRecylerview<PaymentMethod>
    private lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    /**
     * Holds the swiped card's adapter position (header included) and the card. Assigning a
     * non-null pair sends the removal request at once, passing "" when the card has no id.
     * Assigning null only clears it. The setter needs viewModel, which is assigned in
     * setupViewModel, before any swipe can set this.
     */
    private var removedCard: Pair<Int, PaymentMethod>? = null
        set(value) {
            field = value
            if (value != null) {
                viewModel.removeCreditCard(retrieveUserId(), value.second.id ?: "")
            }
        }

    override var screenName: String = "Payment Method"

    /**
     * Builds the dialog around an empty RelativeLayout. The window is stretched to full size,
     * gravity is set to the bottom, and dimming is turned off, so nothing behind is darkened.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val container = RelativeLayout(requireContext())

        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val dialog = Dialog(requireContext(), R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(container)

        val window = dialog.window

        window?.attributes?.gravity = Gravity.BOTTOM
        window?.setDimAmount(0.0f)

        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26 (O), so older devices get
        // just the light status bar and stable layout flags.
        window?.decorView?.systemUiVisibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        dialog.setCancelable(true)
        // Back is handled on key-up only: returning true keeps the dialog's own cancel from
        // running and pops the navigation back stack instead. Key-down and other keys return false
        // and fall through to the default handling.
        dialog.setOnKeyListener { dialogInt, keyCode, event ->
            return@setOnKeyListener when {
                keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> {
                    navController?.popBackStack()
                    true
                }
                else -> false
            }
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_fragment_payment_method, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The slide animation is reapplied on every start, but the guard below runs the setup
        // steps only the first time onStart is reached.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        if (!isFirstTime) return
        isFirstTime = false

        setupViews()
        setupInteractions()
        setupCardList()
        setupViewModel()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    /**
     * Only the first argument is used, and only if it is a PaymentMethod; anything else is
     * ignored. The card is always placed first in the list.
     */
    override fun updateParentDialog(vararg data: Any?) {
        val paymentMethod = data.firstOrNull() as? PaymentMethod

        paymentMethod?.also {
            // Going from an empty list to one card uses a full refresh, not a single insert at a
            // position.
            if (adapter.list.isEmpty()) {
                adapter.list.add(0, it)
                adapter.notifyDataSetChanged()
            } else {
                adapter.list.add(0, it)
                // position 0 is taken by the header view
                adapter.notifyItemInserted(1)
            }
        }
    }

    /**
     * Reads the key written by getBundle; null when the fragment was created without it.
     */
    private fun retrieveUserId() = arguments?.getString("modelKey")

    /**
     * The `as?` cast yields null when the entry is missing or not an ArrayList, so the list then
     * starts empty.
     */
    private fun retrieveCards() =
        arguments?.getSerializable("queryKey") as? ArrayList<PaymentMethod>

    private fun setupInteractions() {
        view?.findViewById<ImageView>(R.id.payment_method_close)?.also { closeButton ->
            closeButton.setOnSafeClickListener {
                navController?.popBackStack()
            }
        }
    }

    private fun setupCardList() {
        // Row clicks are only logged; they trigger no action.
        val adapterClick = object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                Timber.e("Clicked on $position")
            }
        }

        view?.findViewById<RecyclerView>(R.id.payment_method_recyclerview)?.also { cardList ->
            cardList.layoutManager = LinearLayoutManager(context)
        }

        // Inflated with the RecyclerView as parent so layout params resolve, but not attached to
        // it. The text is set only when the layout's root is a TextView. A click opens the
        // add-card dialog with the user id, or "" if there is none.
        val headerView = layoutInflater
                .inflate(R.layout.item_add_payment_or_address_header, view?.findViewById(R.id.payment_method_recyclerview), false)
                .apply {
                    (this as? TextView)?.also { it.text = getString(R.string.addcard) }

                    setOnSafeClickListener {
                        navigate(
                            R.id.addPaymentMethodDialogFragment,
                            AddPaymentMethodDialogFragment.getBundle(retrieveUserId() ?: "")
                        )
                    }
                }

        adapter = NonPaginatedAdapterRecylerview<PaymentMethod>(
            requireContext(),
            adapterClick,
            PaymentMethodViewHolder::class
        ).apply {
            this.setHeaderView(headerView)
            this.setEmptyLayout(R.layout.empty_payment_method)
        }.also { adapter ->
            view?.findViewById<RecyclerView>(R.id.payment_method_recyclerview)?.also {
                it.adapter = adapter
            }
        }

        val divider =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                this.setDrawable(resources.getDrawable(R.drawable.s_divider_rectangle, null))
            }

        view?.findViewById<RecyclerView>(R.id.payment_method_recyclerview)
            ?.addItemDecoration(divider)

        // Swipes are ignored on the header and on the empty placeholder, so only card rows can
        // start a removal.
        val swipeToDeleteCallback = object : SwipeToDeleteCallback(requireContext(),
            shouldHandleSwipe = {
                it.itemView != headerView && it !is EmptyViewHolder
            }
        ) {
            // The loading overlay stays visible until the type 12 response hides it. If getItem
            // returns nothing for the position, no request is sent.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                adapter.getItem(viewHolder.adapterPosition)?.also {
                    view?.findViewById<FrameLayout>(R.id.payment_method_loading)?.visibility =
                        View.VISIBLE

                    // Assigning here triggers the removal request through removedCard's setter.
                    // Swiping the first card stores position 1, because the header holds position
                    // 0.
                    removedCard = Pair(viewHolder.adapterPosition, it)
                }
            }
        }

        ItemTouchHelper(swipeToDeleteCallback).attachToRecyclerView(
            view?.findViewById(
                R.id.payment_method_recyclerview
            )
        )

        // Initial contents come from the arguments. The user-storage observer later replaces them
        // whenever it emits.
        retrieveCards()?.also {
            adapter.updateList(it)
        }
    }

    private fun setupViewModel() {
        // NewInstanceFactory creates the view models scoped to this fragment.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)

        val memoryStorageViewModel = viewModelProvider.get(MemoryStorageViewModel::class.java)

        memoryStorageViewModel.also { viewModel ->
            // user observe
            viewModel.userStorage.observe(
                viewLifecycleOwner,
                object : Observer<Optional<User>> {
                    // The list is replaced only when the user, its billing and its cards are all
                    // present; any null along the way leaves the list unchanged.
                    override fun onChanged(user: Optional<User>) {
                        user.data?.also {
                            it.billing?.also {
                                it.cards?.also {
                                    adapter.updateList(it)
                                }
                            }
                        }
                    }
                }
            )
            // Started after the observer is registered, so the first emission reaches the list.
            viewModel.initiateMemoryStorageUserObservable()
        }

        viewModel = viewModelProvider.get(CustomerViewModel::class.java)
        viewModel.also { viewModel ->

            viewModel.serverResponse.observe(viewLifecycleOwner,
                object : Observer<ServerResponse> {
                    override fun onChanged(response: ServerResponse) {
                        response.also {

                            when (it.type) {
                                12 -> {
                                    view?.findViewById<FrameLayout>(R.id.payment_method_loading)?.visibility =
                                        View.GONE
                                    // `!!` throws if isSuccessful is null.
                                    if (it.isSuccessful!!) {
                                        removedCard?.also {
                                            it.first?.also { index ->
                                                // adapter positions are offset by the header view
                                                adapter.list.removeAt(index - 1)
                                                // When the last card goes, a full refresh is used
                                                // instead of positional notifications.
                                                if (adapter.list.isEmpty()) {
                                                    adapter.notifyDataSetChanged()
                                                } else {
                                                    adapter.notifyItemRemoved(index)
                                                    adapter.notifyItemRangeChanged(
                                                        index,
                                                        adapter.itemCount
                                                    )
                                                }
                                            }
                                        }

                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            "Failed to remove the selected payment method. Please try again later.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // put the swiped row back
                                        removedCard?.also { adapter.notifyItemChanged(it.first) }
                                    }

                                    // Cleared after both success and failure. The setter sends
                                    // nothing for null, so no second request goes out.
                                    removedCard = null
                                }
                                // A response of type 11 that reports failure closes this screen. A
                                // successful one changes nothing here.
                                11 -> {
                                    if (!it.isSuccessful!!) {
                                        navController?.popBackStack()
                                    }
                                }
                            }
                        }
                    }
                })

            // Requested after the response observer is in place, so the result is not missed.
            viewModel.getProfile()
        }
    }

    private fun setupViews() {

    }

    companion object {
        /**
         * The user id is always stored. Cards are stored only when given; otherwise retrieveCards
         * returns null and the list waits for user storage.
         */
        fun getBundle(userId: String, cards: ArrayList<PaymentMethod>? = null) = Bundle().also {
            it.putString("modelKey", userId)

            cards?.also { cardList ->
                it.putSerializable("queryKey", cardList)
            }
        }
    }
}
