/*
 * Shows a full-screen dialog, anchored to the bottom, listing a user's saved delivery addresses. A
 * header row opens location search, tapping an address opens confirmation, and swiping an address
 * deletes it. The arguments carry the user id and an optional starting list, and onStart wires the
 * list and the view models only once. A swipe stores the position and address in removedAddress,
 * whose setter asks CustomerViewModel to delete it. The server response of type 13 then updates
 * the cached user and the adapter, or puts the row back.
 */
package com.garrero.modules.navBarMenu.savedAddresses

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
import com.garrero.modules.navBarMenu.savedAddresses.addAddress.ConfirmAddressDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.garrero.viewModels.MemoryStorageViewModel
import com.zalrofen.models.Address
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.itemHelpers.SwipeToDeleteCallback
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.EmptyViewHolder

import io.reactivex.disposables.CompositeDisposable

class SavedAddressesDialogFragment : BaseDialogFragment<Any>() {

    companion object {
        /**
         * The keys "modelKey" and "queryKey" must match retrieveUserId and retrieveAddresses. A
         * null list is left out, so retrieveAddresses returns null and the adapter starts without
         * the argument list.
         */
        fun getBundle(userId: String, savedAddresses: ArrayList<Address>?): Bundle {
            val bundle = Bundle()
            bundle.putString("modelKey", userId)
            if (savedAddresses != null)
                bundle.putSerializable("queryKey", savedAddresses)
            return bundle
        }
    }

    override var screenName: String = "Saved Addresses"

    /**
     * Holds the adapter position, which counts the header row, and the swiped address. Assigning a
     * non-null pair sends the removal request at once, using viewModel, which setupViewModel must
     * already have set. Assigning null only clears it. An address with a null id is sent as an
     * empty string.
     */
    private var removedAddress: Pair<Int, Address>? = null
        set(value) {
            field = value

            if (value != null)
                viewModel.removeDeliveryAddress(retrieveUserId(), value.second.id ?: "")
        }

    private lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    private var disposable = CompositeDisposable()
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private lateinit var adapter: NonPaginatedAdapterRecylerview<Address>

    /**
     * Builds the dialog around an empty RelativeLayout with no dimming, full window size, and
     * resize on soft input. Only the key-up of Back is consumed, and it pops the navigation stack.
     * The key-down and all other keys return false.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = RelativeLayout(requireContext())
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
            window?.attributes?.gravity = Gravity.BOTTOM
            window?.setDimAmount(0F)

            // The light navigation bar flag is added only from API 26 (O) upward. Older versions
            // get just the stable layout and light status bar flags.
            window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setCancelable(true)
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        navController?.popBackStack()
                        return@setOnKeyListener true
                    }
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_fragment_saved_addresses, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        // onStart runs on every return to the foreground, so setup is guarded to run once.
        // setupAddressList must run before setupViewModel, because the observers and the
        // removedAddress setter use adapter and viewModel.
        if (!isFirstTime) return
        isFirstTime = false

        setupViews()
        setupInteractions()
        setupAddressList()
        setupViewModel()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    override fun updateParentDialog(vararg data: Any?) {
        // Only an Address in the first argument is used; anything else is ignored.
        val address = data.firstOrNull() as? Address

        address?.also {
            if (adapter.list.isEmpty()) {
                adapter.list.add(0, it)
                adapter.notifyDataSetChanged()
            } else {
                adapter.list.add(0, it)
                // List index 0 is drawn at adapter position 1, below the header, so the insert is
                // reported at 1.
                adapter.notifyItemInserted(1)
            }
        }
    }

    private fun retrieveUserId(): String? {
        return arguments?.getString("modelKey")
    }

    private fun retrieveAddresses(): ArrayList<Address>? {
        // Returns null when the key is absent or holds another type. The element type is not
        // checked by this cast.
        return arguments?.getSerializable("queryKey") as? ArrayList<Address>
    }

    private fun setupInteractions() {
        val closeIcon = requireView().findViewById<ImageView>(R.id.saved_addresses_close)

        if (closeIcon != null) {
            closeIcon.setOnSafeClickListener {
                navController?.popBackStack()
            }
        }
    }

    private fun setupAddressList() {
        val clickListener = object: AdapterClickListener {
            override fun onClick(view: View, position: Int) {
                val address = adapter.getItem(position)
                // Rows for which getItem returns null do nothing when tapped.
                if (address != null)
                    navigate(R.id.confirmAddressDialogFragment, ConfirmAddressDialogFragment.getBundle(address))
            }
        }
        val recycler = requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview)
        recycler.layoutManager = LinearLayoutManager(getContext())

        // The header is inflated against the recycler for its layout params but not attached,
        // since the adapter places it. Its text is set only when the inflated root is a TextView.
        val header = layoutInflater.inflate(R.layout.item_add_payment_or_address_header, requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview), false)
        (header as? TextView)?.text = getString(R.string.add_address)
        header.setOnSafeClickListener {
            navigate(R.id.locationSearchDialogFragment)
        }

        adapter = NonPaginatedAdapterRecylerview(requireContext(), clickListener, SavedAddressViewHolder::class).apply {
            setHeaderView(header)
            setEmptyLayout(R.layout.empty_saved_address)
        }

        requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview).adapter = adapter


        val dividerItemDecoration = DividerItemDecoration(
            getContext(),
            DividerItemDecoration.VERTICAL
        ).apply {
            setDrawable(resources.getDrawable(R.drawable.s_divider_rectangle, null))
        }
        requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview)
            .addItemDecoration(dividerItemDecoration)

        // The predicate keeps the header row and the empty-state holder from being swiped.
        val swipeCallback = object : SwipeToDeleteCallback(requireContext(), { !(it.itemView == header || it is EmptyViewHolder) }) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition includes the header. The first address is at 1 and is stored as
                // is; the removal handler subtracts one later.
                val address = adapter.getItem(viewHolder.adapterPosition)

                if (address != null) {
                    // The loading modal stays up until a type 13 response dismisses it.
                    ModalUtils.showLoadingModal(requireActivity())
                    removedAddress = Pair(viewHolder.adapterPosition, address)
                }
            }
        }
        val itemTouchhelper = ItemTouchHelper(swipeCallback)
        itemTouchhelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.saved_addresses_recyclerview))


        // The argument list is shown at once. Later emissions from memory storage replace it.
        retrieveAddresses()?.let {
            adapter.updateList(it)
        }
    }

    private fun setupViews() {
    }

    private fun setupViewModel() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)
        val memoryStorageViewModel = viewModelProvider.get(MemoryStorageViewModel::class.java)

        memoryStorageViewModel.userStorage.observe(viewLifecycleOwner, Observer {
            // Each emission that has a non-null address list replaces the whole adapter list.
            it.data?.delivery?.addresses?.let { updatedAddresses ->
                adapter.updateList(updatedAddresses)
            }
        })

        memoryStorageViewModel.initiateMemoryStorageUserObservable()


        viewModel.serverResponse.observe(
                viewLifecycleOwner,
                Observer {
                    when (it.type) {
                        // Type 13 finishes the pending removal. isSuccessful is force-unwrapped
                        // here, so a null value throws.
                        13 -> {
                            ModalUtils.dismissLoadingModal()
                            if (it.isSuccessful!!) {
                                // The cached user's list is updated before the adapter, using the
                                // same Address object that was swiped.
                                removedAddress?.let { removedAddress ->
                                    // Remove item from the cached address list
                                    MemoryStorage.user?.delivery?.addresses?.remove(removedAddress.second)
                                }
                                removedAddress?.let { removedAddress ->
                                    adapter.list.removeAt(removedAddress.first - 1)

                                    if (adapter.list.isEmpty())
                                        // When the last address is removed, a full refresh lets
                                        // the adapter show its empty layout.
                                        adapter.notifyDataSetChanged()
                                    else {
                                        adapter.notifyItemRemoved(removedAddress.first)
                                        adapter.notifyItemRangeChanged(
                                            removedAddress.first,
                                            adapter.itemCount
                                        )
                                    }
                                }
                            } else {
                                Toast.makeText(requireContext(), "Failed to remove the selected delivery address. Please try again later.", Toast.LENGTH_SHORT).show()
                                // put the swiped row back
                                removedAddress?.let { adapter.notifyItemChanged(it.first) }
                            }

                            // Cleared after both outcomes. The setter sends no request for null,
                            // so the next swipe starts fresh.
                            removedAddress = null
                        }
                        11 -> {
                            // A failed type 11 response closes this dialog.
                            if (!it.isSuccessful!!)
                                navController?.popBackStack()
                        }
                    }
                }
            )

        // Issued last, after both observers are registered on viewLifecycleOwner.
        viewModel.getProfile()
    }
}
