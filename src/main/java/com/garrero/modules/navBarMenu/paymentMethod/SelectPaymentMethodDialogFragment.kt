/*
 * Shows a bottom-anchored dialog listing a user's payment methods, where the user can pick one,
 * add one, or swipe one away, and reports the pick back through updatePreviousStackEntry.
 * onViewCreated builds the list adapter first, then the observers that fill it from stored billing
 * cards, then a Google Pay check that may insert a Google Pay row at position 0. List order is
 * kept as the Google Pay row, then any local card, then server cards. Swipe removal goes through
 * the removedCard setter, and each list change ends in updateModalHeight, which animates the root
 * frame to fit the row count.
 */
package com.garrero.modules.navBarMenu.paymentMethod

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrero.BuildConfig
import com.garrero.R
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.viewModels.CustomerViewModel
import com.garrero.viewModels.GooglePayViewModel
import com.garrero.viewModels.MemoryStorageViewModel
import com.zalrofen.models.PaymentMethod
import com.zalrofen.services.extensions.convertToDp
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemHelpers.SwipeToDeleteCallback
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.utils.GooglePayUtil
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import kotlin.Pair
import timber.log.Timber

class SelectPaymentMethodDialogFragment : BaseDialogFragment<Any>() {

    companion object {
        /**
         * Builds the arguments this dialog reads back through retrieveUserId, retrieveCard and
         * retrieveCards; a null card or null list is simply left out of the bundle, so the
         * matching getter returns null.
         */
        fun getBundle(
            userId: String,
            selectedCard: PaymentMethod?,
            cards: ArrayList<PaymentMethod>?
        ): Bundle {
            val bundle = Bundle()
            bundle.putString("modelKey", userId)
            selectedCard?.let { bundle.putSerializable(SELECTKEY, it) }
            cards?.let { bundle.putSerializable("queryKey", it) }
            return bundle
        }

        /**
         * Sent through updatePreviousStackEntry when the selected card is removed and no other
         * non-Google Pay card is left to select.
         */
        const val NOCARD = "NOCARD"
        const val SELECTKEY = "selectkey"
    }

    /**
     * Holds the swiped row as (adapter position, card). Assigning a non-null value starts the
     * removal: a local card is removed from the list at once and MemoryStorage.localCard is
     * cleared, while any other card triggers a server delete whose type 12 response later calls
     * removeCard or restores the row, and then sets this back to null.
     */
    internal var removedCard: Pair<Int, PaymentMethod>? = null
        private set(value) {
            field = value
            if (value != null) {
                if (value.second.isLocal) {
                    removeCard()
                    MemoryStorage.localCard = null
                } else {
                    viewModel.removeCreditCard(retrieveUserId(), value.second.id.orEmpty())
                }
            } 
        }

    /**
     * Builds a full-screen, untitled dialog with a transparent background and a 50% dim. The
     * layout from onCreateView supplies the visible panel.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val relativeLayout = RelativeLayout(requireContext())
        relativeLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return Dialog(requireContext(), R.style.DialogTheme_fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(relativeLayout)
            window?.attributes?.gravity = Gravity.BOTTOM
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setDimAmount(.5f)
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            setCancelable(true)
            // Back is consumed only on ACTION_UP, where it pops the navigation back stack instead
            // of plainly dismissing. The down event and all other keys return false, so they are
            // not consumed here.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        navController?.popBackStack()
                        return@setOnKeyListener true
                    } else {
                        return@setOnKeyListener false
                    }
                } else {
                    return@setOnKeyListener false
                }
            }
        }
    }
    /**
     * The order matters: setupCardList initialises the lateinit adapter, which the observers in
     * setupViewModel and setupGooglePay touch, and setupViewModel initialises viewModelProvider,
     * which setupGooglePay reads.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupInteractions()
        setupCardList()
        setupViewModel()
        setupGooglePay()

    }

    /**
     * Target height grows by 64 per row on top of a 192 base, is passed through convertToDp, and
     * is capped at 90% of the screen height in pixels. For example, 3 rows give 3*64+192 = 384
     * before conversion; on a 2000 px tall screen the cap is 1800. A null size counts as 0 rows.
     */
    private fun updateModalHeight(cardsSize: Int? = 0) {
        val view =
            requireView().findViewById<LinearLayout>(R.id.payment_method_select_root_frame) ?: return
        val heightAdditions = (cardsSize ?: 0) * 64f + 192
        val heightAdditionsDp = heightAdditions.convertToDp(requireContext())
        val maxAllowableHeight = Resources.getSystem().displayMetrics.heightPixels.times(.9)
        val newHeightInDp =
            if (heightAdditionsDp < maxAllowableHeight) heightAdditionsDp.toInt() else maxAllowableHeight.toInt()
        val currentHeight = view.height
        Timber.e(" new value $newHeightInDp  current height $currentHeight")
        heightResizeAnimation(newHeightInDp,
            doOnEnd = SelectPaymentMethodDialogFragmentUpdateModalHeightInlinedLetLambda1(this, cardsSize))
    }

    /**
     * Animates the target view's layoutParams.height from its current height to amount, requesting
     * a layout on every frame. The default targetView calls requireView, so this must only run
     * while the view exists.
     */
    private fun heightResizeAnimation(
        amount: Int,
        interpolator: Interpolator? = AccelerateDecelerateInterpolator(),
        duration: Long = 200,
        targetView: View? = requireView().findViewById<LinearLayout>(R.id.payment_method_select_root_frame),
        ignoreLayoutParam: Boolean = true,
        doOnEnd: () -> Unit
    ) {
        val heightAnimator = ValueAnimator.ofInt(targetView?.height ?: 0, amount)
        heightAnimator.interpolator = interpolator
        heightAnimator.duration = duration
        targetView?.apply {
            // Pivot is set to the bottom edge so the panel grows and shrinks from its bottom
            // anchor.
            pivotY = this.bottom.toFloat()
        }
        heightAnimator.addUpdateListener { animation ->
            val updateHeight = animation.animatedValue as Int
            targetView?.let {
                it.layoutParams?.apply {
                    height = updateHeight
                }
            }
            targetView?.requestLayout()
        }
        heightAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // With the default ignoreLayoutParam = true, the animated fixed height stays in
                // place. Only when it is false is the root frame switched back to wrap-content,
                // bottom-gravity FrameLayout params.
                if (!ignoreLayoutParam) {
                    val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.gravity = Gravity.BOTTOM
                    val rootFrame =
                        requireView().findViewById<LinearLayout>(R.id.payment_method_select_root_frame)
                    if (rootFrame != null) rootFrame.layoutParams = params
                }
                // Runs after any layout-param reset, whether or not that reset was skipped.
                doOnEnd.invoke()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })
        heightAnimator.start()
    }

    internal lateinit var adapter: NonPaginatedAdapterRecylerview<PaymentMethod>
    private lateinit var googlePayUtil: GooglePayUtil
    private lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    override var screenName: String = "Payment Method Checkout"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_payment_method_variation_select, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Slide up/down window animations are applied on every start, once the dialog window
        // exists.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
    }

    private val disposable = CompositeDisposable()
    override fun onDestroy() {
        // Cleared before super.onDestroy so that anything added to the container is disposed while
        // the fragment is still valid.
        disposable.clear()
        super.onDestroy()
    }

    /**
     * NewInstanceFactory creates view models through their no-argument constructors, scoped to
     * this fragment by setupViewModel.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    /**
     * Receives a PaymentMethod from another screen and makes it the selection. The new card is
     * marked selected before the scan on the next line, which therefore finds the previously
     * selected list entry, unless that entry is the same object. Any existing local card is
     * dropped from the list, even when the incoming card is itself local. A local pick closes the
     * dialog straight away; any other card is inserted after the Google Pay row (index 1) or at
     * the top (index 0), and the modal is resized.
     */
    override fun updateParentDialog(vararg data: Any?) {
        when (val card = data.firstOrNull()) {
            is PaymentMethod -> {
                card.isSelected = true
                updatePreviousStackEntry(true, card)
                adapter.list.firstOrNull { it.isSelected == true }?.isSelected = false
                adapter.list.firstOrNull { it.isLocal }?.let { localCard ->
                    adapter.list.remove(localCard)
                }
                if (card.isLocal) {
                    navController?.popBackStack()
                } else {
                    when (adapter.list.firstOrNull()?.type) {
                        "GooglePay" -> {
                            adapter.list.add(1, card)
                        }
                        else -> {
                            adapter.list.add(0, card)
                        }
                    }
                    adapter.notifyDataSetChanged()
                    updateModalHeight(adapter.list.size)
                }
            }
        }
    }

    private fun retrieveUserId(): String? {
        return arguments?.getString("modelKey")
    }

    private fun retrieveCard(): PaymentMethod? {
        return arguments?.getSerializable(SELECTKEY) as? PaymentMethod
    }

    private fun retrieveCards(): ArrayList<PaymentMethod>? {
        return arguments?.getSerializable("queryKey") as? ArrayList<PaymentMethod>
    }

    /**
     * Empty hook, kept so that onViewCreated calls its steps in the same fixed order.
     */
    private fun setupViews() {

    }

    private fun setupInteractions() {
        // Tapping the payment_method_select_root frame closes the dialog by popping the back
        // stack.
        requireView().findViewById<FrameLayout>(R.id.payment_method_select_root)?.setOnSafeClickListener {
            navController?.popBackStack()
        }

    }

    private fun setupCardList() {
        // Clears the previous selection, marks the tapped row selected, reports it to the previous
        // back-stack entry, and then closes the dialog.
        val listener = object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                adapter.list.firstOrNull { it.isSelected == true }?.isSelected = false
                adapter.getItem(position)?.apply {
                    isSelected = true
                    updatePreviousStackEntry(true, this)
                    navController?.popBackStack()
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.payment_method_select_recyclerview).layoutManager =
            LinearLayoutManager(context)
        // Inflated with the RecyclerView as parent only for layout params (attach is false); the
        // adapter places it as the header row.
        val headerView = layoutInflater.inflate(
            R.layout.item_add_payment_or_address_header,
            requireView().findViewById<RecyclerView>(R.id.payment_method_select_recyclerview),
            false
        )
        (headerView as? TextView)?.text = getString(R.string.addcard)
        headerView.setOnSafeClickListener {
            // Opens the add-card screen for the current user, falling back to an empty string when
            // no user id was passed.
            navigate(R.id.addPaymentMethodDialogFragment, AddPaymentMethodDialogFragment.getBundle(
                retrieveUserId() ?: ""
            ))
        }
        adapter = NonPaginatedAdapterRecylerview(
            requireContext(),
            listener,
            PaymentMethodViewHolder::class
        )
        adapter.setHeaderView(headerView)
        // Shown by the adapter when the list has no entries.
        adapter.setEmptyLayout(R.layout.item_view_blank)
        requireView().findViewById<RecyclerView>(R.id.payment_method_select_recyclerview).adapter =
            adapter
        val decoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(resources.getDrawable(R.drawable.s_divider_rectangle, null))
            }

        requireView().findViewById<RecyclerView>(R.id.payment_method_select_recyclerview)
            .addItemDecoration(
                decoration
            )
        // Adds swipe-to-delete to the list; the swipe callback also receives the header view.
        val itemTouchHelper = ItemTouchHelper(object : SwipeToDeleteCallback(
            requireContext(),
            SelectPaymentMethodDialogFragmentSetupCardListSwipeHandlerClosure2(headerView)
        ) {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Google Pay rows get no movement flags, so they can never be swiped.
                return if (adapter.getItem(viewHolder.adapterPosition)?.type == "GooglePay") {
                    0
                } else {
                    super.getMovementFlags(
                        recyclerView,
                        viewHolder
                    )
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                adapter.getItem(viewHolder.adapterPosition)?.let { card ->
                    if (card.type != "GooglePay") {
                        // Stores the adapter position, which includes the header row, so
                        // removeCard subtracts 1 to reach the list index.
                        removedCard = Pair(viewHolder.adapterPosition, card)
                    }
                }
            }
        })

        itemTouchHelper.attachToRecyclerView(
            requireView().findViewById<RecyclerView>(R.id.payment_method_select_recyclerview)
        )
    }

    /**
     * Drops the removedCard entry: its list index is its adapter position minus 1 because of the
     * header. For example, a swipe on adapter position 2 removes list item 1. If the removed card
     * was selected, the first remaining non-Google Pay card becomes selected and is reported;
     * otherwise NOCARD is reported. The modal height is then refitted to the new list size.
     */
    private fun removeCard() {
        removedCard?.let { selected ->
            selected.first?.let { index ->
                adapter.list.removeAt(index - 1)
                if (adapter.list.isEmpty()) {
                    // Emptying the list triggers a full refresh; otherwise only the removed row
                    // and the rows after it are redrawn.
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyItemRemoved(index)
                    adapter.notifyItemRangeChanged(index, adapter.itemCount)
                }
            }
            if (selected.second.isSelected == true) {
                adapter.list.filter { it.type != "GooglePay" }.firstOrNull()?.apply {
                    isSelected = true
                    updatePreviousStackEntry(true, this)
                } ?: run {
                    Timber.e("didnt find card")
                    updatePreviousStackEntry(true, NOCARD)
                }
                adapter.notifyDataSetChanged()
            }
        }
        updateModalHeight(adapter.list.size)
    }

    private fun setupViewModel() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider[CustomerViewModel::class.java]
        val memoryViewModel = viewModelProvider[MemoryStorageViewModel::class.java]
        memoryViewModel.initiateMemoryStorageUserObservable()
        // Rebuilds the whole list each time the stored user changes: the server cards, with an
        // existing Google Pay row kept first and any local card placed after it. When a selected
        // card was passed in, a local selection marks the local entries, and any other selection
        // matches by id.
        memoryViewModel.userStorage.observe(viewLifecycleOwner, { userOptional ->
            userOptional.data?.billing?.cards?.let { cards ->
                val arrayList = arrayListOf<PaymentMethod>()
                arrayList.addAll(cards)
                // The Google Pay row is taken from the current adapter list because it is added by
                // setupGooglePay, not by storage, so a rebuild would otherwise lose it.
                adapter.list.firstOrNull()?.let { card ->
                    if (card.type == "GooglePay") {
                        arrayList.add(0, card)
                    }
                }
                MemoryStorage.localCard?.let {
                    when (adapter.list.firstOrNull()?.type) {
                        "GooglePay" -> {
                            arrayList.add(1, it)
                        }
                        else -> {
                            arrayList.add(0, it)
                        }
                    }
                }
                retrieveCard()?.apply {
                    arrayList.forEach { card ->
                        card.isSelected = if (this.isLocal) card.isLocal else card.id == this.id
                    }
                }

                adapter.updateList(arrayList)
                adapter.notifyDataSetChanged()
                updateModalHeight(adapter.list.size)
            }
        })
        viewModel.serverResponse.observe(viewLifecycleOwner, { response ->
            when (response.type) {
                // A failed type 11 response closes the dialog.
                11 -> {
                    if (!response.isSuccessful!!) {
                        navController?.popBackStack()
                    }
                }
                12 -> {
                    // A type 12 response ends a server-side removal started by the removedCard
                    // setter: success removes the row locally, and failure shows a toast.
                    if (response.isSuccessful!!) {
                        removeCard()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Failed to remove the selected payment method. Please try again later.",
                            Toast.LENGTH_SHORT
                        ).show()
                        // put the swiped row back
                        removedCard?.let { adapter.notifyItemChanged(it.first) }
                    }
                    removedCard = null
                }
            }
        })
        // Called after both observers are registered, so the responses it triggers are handled
        // here.
        viewModel.getProfile()
    }

    private fun setupGooglePay() {
        // Uses production mode only for build types containing "release"; the currency is CAD for
        // a restaurant in "CAN" and USD for anything else, including when no restaurant is set.
        googlePayUtil = GooglePayUtil(
            requireActivity(),
            BuildConfig.BUILD_TYPE.contains("release"),
            when (MemoryStorage.selectedRestaurant?.address?.country) {
                "CAN" -> {
                    "CAD"
                }
                "USA" -> {
                    "USD"
                }
                else -> {
                    "USD"
                }
            }


        )
        viewModelProvider[GooglePayViewModel::class.java].apply {
            isGooglePayAvailable.observe(viewLifecycleOwner, { available ->
                if (available) {
                    // The check prevents a second Google Pay row when availability is reported
                    // more than once.
                    if (adapter.list.firstOrNull()?.type != "GooglePay") {
                        val card = PaymentMethod(type = "GooglePay")
                        adapter.list.add(0, card)
                        adapter.notifyDataSetChanged()
                        updateModalHeight(adapter.list.size)
                    }
                }
            })
            // Observers are registered before the availability check so that its result is not
            // missed.
            setupGooglePaymentObservers(googlePayUtil)
            // now check if google pay is available
            googlePayUtil.checkGooglePayAvailability()
        }
    }
}
