/*
 * Shows the user's order history as a paged list split into a current-orders section and a
 * past-orders section, each led by a title row. Pages are requested by the PaginationAdapter's
 * load-more callback through OrderViewModel and come back through its orderHistory LiveData. That
 * LiveData's observer splits each page by isCurrentOrder and inserts the parts with
 * addToCurrentOrders and addToPastOrders. Those two methods keep currentOrderPos and
 * pastOrdersPos, the inclusive adapter index ranges of each section, which the sticky-header
 * decoration, the divider choice and the click routing all read. A coach mark, guarded by a stored
 * flag, can point once at the first past order.
 */
package com.garrero.modules.navBarMenu.orderHistory

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.garrero.R
import com.garrero.modules.order.confirmation.user.UserConfirmationFragment
import com.garrero.modules.order.receipt.ReceiptFragment
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.NavigationUtils
import com.garrero.utils.navigation.SC_LIGHT
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.OrderViewModel
import com.zalrofen.models.HeaderData
import com.zalrofen.models.OrderHistory
import com.zalrofen.services.extensions.changeWordsFont
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.ui.adapters.pagination.PaginationAdapter
import com.zalrofen.services.ui.itemDecorations.HeaderItemDecoration
import com.zalrofen.services.ui.itemDecorations.HeaderItemDecorationListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.CoachMarkView

import java.io.Serializable

import kotlinx.android.synthetic.main.fragment_order_history.*
import kotlinx.android.synthetic.main.fragment_order_history.view.*
import kotlinx.android.synthetic.main.item_order_history_title.view.*

import timber.log.Timber

class OrderHistoryFragment : BaseFragment() {

    companion object {
        /**
         * Builds the argument bundle carrying the caller's name under parentNameKey, which is
         * declared outside this class.
         */
        fun getBundle(parentName: String) = bundleOf(
                parentNameKey to parentName
        )
    }

    private lateinit var viewModel: OrderViewModel

    /**
     * The coach mark currently on screen, or null; onBackPressed closes it before allowing normal
     * back navigation.
     */
    var coachMarkView: CoachMarkView? = null

    /**
     * Holds both OrderHistory rows and HeaderData title rows, so items are typed as Serializable
     * and cast back where read.
     */
    private lateinit var adapter: PaginationAdapter<Serializable>
    private lateinit var headerItemDecoration: HeaderItemDecoration

    /**
     * Inclusive adapter index range of the current-orders section: first is its title row, second
     * its last order. Null until a page with current orders arrives; a title plus three orders
     * gives (0, 3).
     */
    private var currentOrderPos: Pair<Int, Int>? = null
    /**
     * Same shape for the past-orders section, which sits after the current section; e.g. (4, 6)
     * when it follows (0, 3) and holds two orders.
     */
    private var pastOrdersPos: Pair<Int, Int>? = null

    override var statusBarColor: Int? = SC_LIGHT
    override var screenName = "Order History"
    private lateinit var viewModelProvider: ViewModelProvider
    /**
     * NewInstanceFactory builds OrderViewModel through its no-argument constructor.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment can outlive its view, and setupOrderHistoryList builds a fresh adapter, so
        // ranges left from an earlier view must not carry over.
        currentOrderPos = null
        pastOrdersPos = null

        // The three setup calls run later on the handler, after 240 ms, in this order; until then
        // the views have no listeners. The observers and the refresh listener use adapter and
        // headerItemDecoration, which setupOrderHistoryList creates.
        handler.postDelayed({
            setupInteractions()
            setupViewModel()
            setupOrderHistoryList()
        }, 240)
    }

    override fun onBackPressed() {
        // A back press with a coach mark showing only closes it; the next press navigates.
        if (coachMarkView != null) {
            coachMarkView?.dismiss()
            coachMarkView = null
        } else {
            super.onBackPressed()
        }
    }

    private fun setupInteractions() {
        orderhistory_back.setOnSafeClickListener {
            navController?.popBackStack()
        }

        orderhistory_swiprefresh.setOnRefreshListener {
            // A pull to refresh hides the list behind the loading frame and drops both section
            // ranges, since resetList empties the adapter; the next page to arrive makes the list
            // visible again in the orderHistory observer.
            orderhistory_loadingframe.visibility = View.VISIBLE
            orderhistory_magicalframe.visibility = View.INVISIBLE
            orderhistory_list.visibility = View.INVISIBLE

            currentOrderPos = null
            pastOrdersPos = null

            adapter.resetList()
            headerItemDecoration.invalidate()
        }
    }

    private fun setupViewModel() {
        // Scoped to this fragment, so the same OrderViewModel and its LiveData survive view
        // recreation.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(OrderViewModel::class.java)
        viewModel.orderHistory.observe(viewLifecycleOwner, { pagination ->
            if (orderhistory_list.visibility != View.VISIBLE) {
                orderhistory_loadingframe.visibility = View.GONE
                orderhistory_magicalframe.visibility = View.VISIBLE
                orderhistory_list.visibility = View.VISIBLE
            }

            orderhistory_swiprefresh.isRefreshing = false
            // The offset moves forward by one limit for every delivered page, including empty
            // ones.
            adapter.offset += adapter.limit

            if (pagination.results.isNotEmpty()) {
                // Splits the page into a (current, past) pair, with an empty list for an absent
                // key, so a non-empty page feeds one section or both.
                pagination.results.groupBy { it.isCurrentOrder }
                        .run {
                            Pair(
                                this[true] ?: listOf(),
                                this[false] ?: listOf(),
                            )
                        }
                        .also { pair ->
                            if (pair.first.isNotEmpty()) {
                                // Current orders go in first: when one page starts both sections,
                                // addToPastOrders places the new past section after
                                // currentOrderPos, which must already count this page's current
                                // orders.
                                addToCurrentOrders(pair.first)
                            }

                            if (pair.second.isNotEmpty()) {
                                addToPastOrders(pair.second)
                            }

                            // A null next link marks the last page; the decoration gets the same
                            // flag through lastPoll.
                            adapter.isLastPage = pagination.next == null
                            headerItemDecoration.lastPoll = adapter.isLastPage
                            // Integer division drops a partial page: a count of 45 with a limit of
                            // 20 gives 2.
                            adapter.totalPages = pagination.count / adapter.limit
                        }
            } else if (adapter.isListEmpty) {
                // With nothing loaded and an empty page, the empty result goes to updateList
                // instead of being inserted by section.
                adapter.updateList(pagination.results as ArrayList<Serializable>)
            } else {
                // An empty page after earlier pages only ends the loading state.
                adapter.stopLoading()
            }
        })

        viewModel.serverResponse.observe(viewLifecycleOwner, { response ->
            if (!response.isSuccessful!!) {
                orderhistory_swiprefresh.isRefreshing = false
                ModalUtils.displayInfoModal(
                        requireContext(),
                        null,
                        response.reason ?: "",
                        null,
                        getString(R.string.ok)
                )
            }
        })
    }

    private fun setupOrderHistoryList() {
        // The decoration receives the listener below, the plain divider drawable,
        // orderhistory_magicalframe, 30% of the screen height in pixels (600 on a 2000-pixel
        // screen) and false; the subclass swaps in a heavier divider.
        headerItemDecoration = object : HeaderItemDecoration(
                requireContext(),
                object : HeaderItemDecorationListener {
                    // A row is a header only when it is the first index of a section; an absent
                    // section yields -1, which matches no adapter position.
                    override fun isHeader(itemPosition: Int): Boolean {
                        return itemPosition == (currentOrderPos?.first ?: -1)
                                || itemPosition == (pastOrdersPos?.first ?: -1)
                    }

                    // Maps a row to the title row of the section whose inclusive range holds it;
                    // with (0, 3) and (4, 6), row 5 gives 4 and row 9 gives -1.
                    override fun getHeaderPositionFromItem(itemPosition: Int): Int {
                        return if (currentOrderPos != null &&
                                (currentOrderPos!!.first..currentOrderPos!!.second).contains(itemPosition)
                        ) {
                            currentOrderPos!!.first
                        } else if (pastOrdersPos != null &&
                                (pastOrdersPos!!.first..pastOrdersPos!!.second).contains(itemPosition)
                        ) {
                            pastOrdersPos!!.first
                        } else {
                            -1
                        }
                    }

                    // Both section titles share one layout for the normal and the focused header.
                    override fun getHeaderLayout(headerPosition: Int): Int {
                        return R.layout.item_order_history_title
                    }

                    override fun getFocusedHeaderLayout(headerPosition: Int): Int {
                        return R.layout.item_order_history_title
                    }

                    // The title follows whichever range holds the position; the past check runs
                    // second, and a position in neither range gets an empty title.
                    override fun bindFocusedHeader(header: View, headerPosition: Int) {
                        var title = ""
                        if (currentOrderPos != null &&
                                (currentOrderPos!!.first..currentOrderPos!!.second).contains(headerPosition)
                        ) {
                            title = getString(R.string.current_orders)
                        }
                        if (pastOrdersPos != null &&
                                (pastOrdersPos!!.first..pastOrdersPos!!.second).contains(headerPosition)
                        ) {
                            title = getString(R.string.past_orders)
                        }

                        header.ioht_title.text = title
                    }
                },
                resources.getDrawable(R.drawable.s_divider_rectangle, null),
                orderhistory_magicalframe,
                (Resources.getSystem().displayMetrics.heightPixels * .3).toInt(),
                false
        ) {
            // Loaded once per decoration and reused for every heavy divider draw.
            val pastOrderDivider = resources.getDrawable(R.drawable.s_divider_box, null)

            // The divider after row pos becomes the box drawable when row pos + 1 is the
            // past-orders title; with current (0, 3) and past (4, 6), only the divider under row 3
            // changes. The context check keeps getString from running while detached.
            override fun onDrawDrawableInterceptor(pos: Int): Drawable? {
                return if (context != null && ((adapter.getItem(pos + 1) as? HeaderData)?.data
                                as? String) == getString(R.string.past_orders)
                ) {
                    // Drawing a heavier divider
                    pastOrderDivider
                } else {
                    super.onDrawDrawableInterceptor(pos)
                }
            }
        }

        adapter = PaginationAdapter(
                requireContext(),
                object : AdapterClickListener {
                    override fun onClick(v: View, position: Int) {
                        // Title rows are HeaderData, not OrderHistory, so a tap on them yields no
                        // id and is ignored.
                        val id = (adapter.getItem(position) as? OrderHistory)
                                ?.id

                        if (id == null) return

                        // Rows inside the past range open the receipt; every other order row opens
                        // the user confirmation screen. Without a past section the range is
                        // -1..-1, which holds no adapter position.
                        if (((pastOrdersPos?.first ?: -1)..(pastOrdersPos?.second ?: -1))
                                        .contains(position)
                        ) {
                            navigate(
                                    R.id.receiptFragment,
                                    ReceiptFragment.getBundle(id),
                                    NavigationUtils.getNavOption(R.anim.slide_up, R.anim.slide_down)
                            )

                        } else {
                            navigate(
                                    R.id.userConfirmationFragment,
                                    UserConfirmationFragment.getBundle(id),
                                    NavigationUtils.getNavOption(R.anim.slide_up, R.anim.slide_down)
                            )
                        }
                    }
                },
                arrayOf(
                        OrderHistoryViewHolder::class, // Item
                        OrderHistoryTitleViewHolder::class // Section title
                )
        ).apply {
            setLoadingLayout(R.layout.skeleton_item_order_history)
            setEmptyLayout(R.layout.empty_order_history)
            // Each load-more request asks the view model for limit rows from offset; the extra map
            // is ignored, and rows return through the orderHistory observer.
            setOnLoadMoreListener { offset: Int, limit: Int, _: HashMap<String, Any> ->
                viewModel.getOrderHistory(limit, offset)
            }
        }

        // The coach mark is attempted only while the stored "coachKey" flag is unset; the flag is
        // saved once the mark is shown.
        if (!SpStorage.getBooleanKey(requireContext(), "coachKey")) {
            orderhistory_list.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Layout passes are skipped while more pages may come and at most one row
                    // exists, so the check waits for real content.
                    if (!adapter.isLastPage && adapter.itemCount <= 1) return

                    if (view == null || view!!.isAttachedToWindow.not()) return

                    val target = requireView().orderhistory_list
                    // The listener removes itself at the first pass that gets here, so the check
                    // runs once per view; if the past section is not fully on screen then, no mark
                    // appears and the flag stays unset for a later view.
                    target.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    Timber.e("Removed Global Layout Listener")
                    pastOrdersPos?.run {
                        val firstVisible = (requireView().orderhistory_list?.layoutManager as? LinearLayoutManager)
                                ?.findFirstCompletelyVisibleItemPosition()

                        val lastVisible = (requireView().orderhistory_list?.layoutManager as? LinearLayoutManager)
                                ?.findLastCompletelyVisibleItemPosition()

                        // The past title row, first of pastOrdersPos, must lie within the
                        // completely visible rows.
                        if (firstVisible != null && lastVisible != null && first in (firstVisible..lastVisible)) {
                            // The mark anchors to the first past order, the row right after the
                            // title; if its holder is not bound, nothing is shown.
                            val secondHolder = requireView().orderhistory_list
                                    .findViewHolderForAdapterPosition(first + 1)

                            val firstOrderInPast = secondHolder?.itemView ?: return

                            coachMarkView = CoachMarkView(requireContext(), firstOrderInPast)
                                    .setMessageBackgroundColor(resources.getColor(R.color.BA5, null))
                                    .setMessage(getString(R.string.coachmark_reorder))
                                    .setMessageTextSize(14)
                                    .setTextColor(Color.WHITE).also { coachView ->
                                        ResourcesCompat.getFont(requireContext(), R.font.lato_regular)
                                                ?.let { regularFont ->
                                                    coachView.setMessageTypeface(regularFont)

                                                    // Bold font for the highlighted word
                                                    ResourcesCompat.getFont(requireContext(), R.font.lato_bold)
                                                            ?.let {
                                                                // The word "NEW!" in the message is switched to the
                                                                // bold font.
                                                                coachView.coachMarkMessage?.textView?.changeWordsFont(
                                                                        Triple("NEW!", it, null)
                                                                )
                                                            }
                                                }
                                    }.also { coachView ->
                                        coachView.show()
                                        // Saved only after show, so later views skip the listener
                                        // entirely.
                                        SpStorage.saveBooleanKey(requireContext()
                                                , "coachKey"
                                                , true)
                                    }

                        }
                    }
                }
            })
        }

        // Dividies regular section with bold section, and highlights the default divider below
        // at the start of bold section
        requireView().orderhistory_list.addItemDecoration(headerItemDecoration)
        requireView().orderhistory_list.itemAnimator = null
        requireView().orderhistory_list.layoutManager = LinearLayoutManager(context)
        requireView().orderhistory_list.adapter = adapter
    }

    /**
     * With a current section, new orders go right after its last row, the past range shifts by
     * their count and the current end grows; current (0, 3), past (4, 6) and two orders give
     * insertion at 4, past (6, 8), current (0, 5).
     */
    private fun addToCurrentOrders(currentOrders: List<OrderHistory>) {
        currentOrderPos?.also { pair ->
            adapter.addList(currentOrders as ArrayList<Serializable>, pair.second + 1)

            pastOrdersPos?.also {
                pastOrdersPos = Pair(
                        it.first + currentOrders.size,
                        it.second + currentOrders.size
                )
            }

            currentOrderPos = Pair(
                    0,
                    pair.second + currentOrders.size
            )
        } ?: run {
            (currentOrders as ArrayList<Serializable>).also {
                // Otherwise a title row is prepended to the received list itself, so its size now
                // counts the title; the past range shifts by that size and the whole block goes in
                // at index 0.
                it.add(
                        0,
                        HeaderData(
                                data = getString(R.string.current_orders)
                        )
                )

                pastOrdersPos?.also { pair ->
                    pastOrdersPos = Pair(
                            pair.first + it.size,
                            pair.second + it.size
                    )
                }

                adapter.addList(it, 0)
            }

            // currentOrders is that same list, title included, so three orders give (0, 3).
            currentOrderPos = Pair(0, currentOrders.size - 1)
        }
    }

    private fun addToPastOrders(pastOrders: List<OrderHistory>) {
        // Appends after the past section's last row and extends its end; the start stays put.
        pastOrdersPos?.also { pair ->
            adapter.addList(pastOrders as ArrayList<Serializable>, pair.second + 1)

            pastOrdersPos = Pair(
                    pair.first,
                    pair.second + pastOrders.size
            )
        } ?: run {
            (pastOrders as ArrayList<Serializable>).also {
                // A new past section gets its title prepended to the received list, so sizes below
                // include it.
                it.add(
                        0,
                        HeaderData(
                                data = getString(R.string.past_orders)
                        )
                )

                // The section starts right after the current range, or at 0 without one; two
                // orders after current (0, 3) give (4, 6), and alone give (0, 2).
                pastOrdersPos = Pair(
                        currentOrderPos?.let { current -> current.second + 1 } ?: 0,
                        currentOrderPos?.let { current -> current.second + it.size } ?: it.size - 1
                )

                adapter.addList(it, pastOrdersPos!!.first)
            }
        }
    }
}
