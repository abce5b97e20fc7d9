/*
 * Shows one menu item in a full-screen dialog and builds a cart entry from the user's choices:
 * size, modifier options, quantity and special instructions. The opener is passed as an argument
 * and selects one of two modes: add a new item to the shared in-memory cart, or edit, merge or
 * remove an existing cart entry. After a 240 ms delay the view setup fills the adapter with a size
 * section, modifier sections and an optional instructions footer. getTotalPrice then walks that
 * list to price the item and record the first modifier section that is short of its minimum, and
 * the add button reads that record before writing to MemoryStorage.shoppingCart and popping the
 * navigation stack. The adapter list, singleMenuSize, specialInstructions and
 * requiredFieldPosition are shared by these steps, so setupList must run before updateMenu and
 * before any pricing.
 */
package com.garrero.modules.menu.item

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.garrero.R
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.menu.MenuFragment
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.MenuCategoryItem
import com.zalrofen.models.MenuItemCRbtn
import com.zalrofen.models.MenuItemCategory
import com.zalrofen.models.MenuItemImage
import com.zalrofen.models.MenuItemUI
import com.zalrofen.models.MenuModifierCategory
import com.zalrofen.models.Meta
import com.zalrofen.models.Restaurant
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.services.extensions.getCustomImageUrl
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterWithSectionRecyclerview
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.QuantityButton
import com.zalrofen.services.ui.views.SideTextButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.card.MaterialCardView
import io.reactivex.disposables.CompositeDisposable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import timber.log.Timber

class MenuItemDetailDialogFragment : BaseDialogFragment<Any>() {

    /**
     * Turned off because setupViews reports the screen view itself, with a screen name that
     * depends on the opener.
     */
    override var autoTrackViewScreenAnalytics = false

    companion object {
        /**
         * Its value is compared with the simple class names of MenuFragment and CheckoutFragment.
         * Any other value matches no branch, so the quantity range is never set, the list stays
         * empty and the add button does nothing.
         */
        const val openedFromKey = "openedKey"
        /**
         * Both overloads store the payload under "queryKey". retrieveMenuItemUI and
         * retrieveShoppingCartItem tell them apart by safe casts, so at most one of them returns
         * non-null.
         */
        fun getBundle(
            restaurant: Restaurant,
            menuItemUi: MenuItemUI,
            openedFrom: String = MenuFragment::class.simpleName ?: ""
        ): Bundle {
            return bundleOf(
                "modelKey" to restaurant,
                openedFromKey to openedFrom,
                "queryKey" to menuItemUi
            )
        }

        /**
         * Overload for editing an existing cart entry. The default opener is still MenuFragment,
         * so callers must pass CheckoutFragment's simple name to get edit mode.
         */
        fun getBundle(
            restaurant: Restaurant,
            shoppingCartItem: ShoppingCartItem,
            openedFrom: String = MenuFragment::class.simpleName ?: ""
        ): Bundle {
            return bundleOf(
                "modelKey" to restaurant,
                openedFromKey to openedFrom,
                "queryKey" to shoppingCartItem
            )
        }
    }

    /**
     * Cleared in onDestroyView, so anything added to it ends with the view.
     */
    private var disposable = CompositeDisposable()
    /**
     * Built in setupList and used only by checkRequiredFields. Being lateinit, it fails if it is
     * read before the delayed setup has run.
     */
    private lateinit var smoothScroller: LinearSmoothScroller
    /**
     * Each list entry is a pair. A String first marks the size section (second is a list of
     * MenuItemCRbtn) or the footer (first is the hint text, second is the instructions text). A
     * MenuModifierCategory first marks a modifier section whose second is its option list.
     */
    private lateinit var adapter: NonPaginatedAdapterWithSectionRecyclerview<Pair<Any?, Any?>>
    /**
     * Set only when the item has no sizeOptions. It then supplies the base price in getTotalPrice
     * and overrides id, name and size on the built cart item.
     */
    private var singleMenuSize: MenuCategoryItem? = null

    // deep copy through serialization so edits don't touch the passed-in model
    internal val menuItemUI: MenuItemUI? by lazy {
        (retrieveMenuItemUI() ?: retrieveShoppingCartItem()?.menuItemUI)?.let { source ->
            val stream = ByteArrayOutputStream()
            // Serializes the whole object graph, so every object reachable from MenuItemUI must be
            // Serializable. The lazy block runs once, on first access, and the same copy is reused
            // afterwards.
            ObjectOutputStream(stream).use { it.writeObject(source) }
            ObjectInputStream(ByteArrayInputStream(stream.toByteArray())).use {
                it.readObject() as MenuItemUI
            }
        }
    }
    /**
     * The setter strips only trailing spaces. For example, "no onions  " becomes "no onions",
     * while trailing newlines stay and null stays null.
     */
    private var specialInstructions: String? = ""
        set(value) {
            field = value?.trimEnd(' ')
        }
    /**
     * Adapter index of the first modifier section whose checked options are fewer than its
     * minQuantity. getTotalPrice recomputes it, and it is null when every section is satisfied.
     */
    private var requiredFieldPosition: Int? = null

    /**
     * Dialog methods
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val containerLayout = RelativeLayout(requireContext())
        containerLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The window below has zero dim and a transparent status bar, and uses layout-fullscreen
        // flags so content draws under the status bar. This is why onCreateView offsets the close
        // button by the status bar height.
        val dialog = Dialog(requireContext(), R.style.DialogTheme_fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(containerLayout)
        val layoutParams = dialog.window?.attributes
        layoutParams?.gravity = Gravity.BOTTOM
        with(dialog.window) {
            this?.setDimAmount(0f)
            this?.statusBarColor = Color.TRANSPARENT
            this?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            this?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Resize mode shrinks the window when the keyboard opens instead of covering the list.
            this?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dialog.setCancelable(true)
        // Back is consumed on key release and pops the navigation stack, so the dialog leaves
        // through the nav controller. Key-down and every other key return false and go to default
        // handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                navController?.popBackStack()
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.dialog_fragment_menu_item_detail, container, false)

        // The status bar height comes from shared storage under "statusH" and is added to the
        // close button's top margin, because the window lays out beneath the status bar.
        val statusBarHeight = SpStorage.getIntKey(requireContext(), "statusH")
        rootView.findViewById<MaterialCardView>(R.id.menuitem_close)?.apply {
            val existingLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
            existingLayoutParams.topMargin += statusBarHeight
            this.layoutParams = existingLayoutParams
        }

        // Reads the raw arguments, not the lazy menuItemUI, so no serialized copy is made this
        // early.
        val hasPromoImage = with(retrieveMenuItemUI() ?: retrieveShoppingCartItem()?.menuItemUI) {
            this?.image != null
        }
        rootView.findViewById<ImageView>(R.id.menuitem_image).visibility =
            if (hasPromoImage) View.VISIBLE else View.GONE

        // Without a header image, the list gets top padding equal to the status bar height plus
        // margin_7. clipToPadding is off so rows still scroll through that padded area. With an
        // image, the top padding is 0.
        if (!hasPromoImage) {
            rootView.findViewById<RecyclerView>(R.id.menuitem_list).clipToPadding = false
            val topPadding =
                statusBarHeight + resources.getDimensionPixelSize(R.dimen.margin_7)
            rootView.findViewById<RecyclerView>(R.id.menuitem_list).setPadding(
                rootView.findViewById<RecyclerView>(R.id.menuitem_list).paddingLeft,
                topPadding,
                rootView.findViewById<RecyclerView>(R.id.menuitem_list).paddingRight,
                rootView.findViewById<RecyclerView>(R.id.menuitem_list).paddingBottom
            )
        } else {
            rootView.findViewById<RecyclerView>(R.id.menuitem_list).setPadding(
                rootView.findViewById<RecyclerView>(R.id.menuitem_list).paddingLeft,
                0,
                rootView.findViewById<RecyclerView>(R.id.menuitem_list).paddingRight,
                rootView.findViewById<RecyclerView>(R.id.menuitem_list).paddingBottom
            )
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The four setup calls run 240 ms after view creation, in this order. updateMenu needs the
        // adapter that setupList creates, and the price update it triggers reads that same
        // adapter.
        handler.postDelayed({
            setupViews()
            setupInteractions()
            setupList()
            updateMenu()
        }, 240)
    }

    override fun onStart() {
        super.onStart()
        // Applies the slide up and down window animation each time the dialog starts.
        this.dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
    }

    override fun onDestroyView() {
        // Cleared before the superclass tears the view down.
        disposable.clear()
        super.onDestroyView()
    }

    /**
     * Arguments methods
     */
    private fun retrieveRestaurant(): Restaurant? {
        return arguments?.getSerializable("modelKey") as? Restaurant
    }

    private fun retrieveMenuItemUI(): MenuItemUI? {
        // Returns null when the arguments hold a ShoppingCartItem, because the safe cast fails.
        return arguments?.getSerializable("queryKey") as? MenuItemUI
    }

    private fun retrieveShoppingCartItem(): ShoppingCartItem? {
        // Returns null when the arguments hold a MenuItemUI.
        return arguments?.getSerializable("queryKey") as? ShoppingCartItem
    }

    private fun retrieveOpenedFrom(): String {
        // Falls back to an empty string, which matches neither opener branch.
        return arguments?.getString(openedFromKey) ?: ""
    }

    /**
     * View methods
     */
    private fun setupViews() {

        /**
         * Dynamic behavior
         */
        requireView().findViewById<AppBarLayout>(R.id.menuitem_app_bar).addOnOffsetChangedListener(
            object : AppBarLayout.OnOffsetChangedListener {
                // The overlay's alpha is 1 + (|offset| - totalScrollRange) / closeButton.bottom.
                // With a range of 600 and a button bottom of 150, offset 0 gives -3, offset -450
                // gives 0 and offset -600 gives 1. The overlay therefore fades in over the last
                // 150 px of the collapse.
                override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                    requireView().findViewById<View>(R.id.menuitem_gradient_overlay).alpha =
                        1f + ((Math.abs(verticalOffset)
                                - (appBarLayout?.totalScrollRange ?: 0)).toFloat()
                                / requireView().findViewById<MaterialCardView>(R.id.menuitem_close).bottom.toFloat())
                }
            }
        )

        /**
         * Opening logic
         */
        when (retrieveOpenedFrom()) {
            // Menu mode uses a quantity of 1 to 99 and the "add" label.
            MenuFragment::class.simpleName -> {
                screenName = "Menu Item"
                Analytics.viewScreen(screenName)
                EmbraceUtils.viewScreen(screenName)

                requireView().findViewById<QuantityButton>(R.id.menuitem_quantity)
                    .setQuantityRange(1..99)

                requireView().findViewById<SideTextButton>(R.id.menuitem_add)
                    .setLeftText(getString(R.string.add))
            }
            // Edit mode allows quantity 0, which updateMenuItemForCheckout treats as removing the
            // entry. The label becomes "update".
            CheckoutFragment::class.simpleName -> {
                screenName = "Edit Menu Item"
                Analytics.viewScreen(screenName)
                EmbraceUtils.viewScreen(screenName)

                requireView().findViewById<QuantityButton>(R.id.menuitem_quantity)
                    .setQuantityRange(0..99)

                requireView().findViewById<SideTextButton>(R.id.menuitem_add)
                    .setLeftText(getString(R.string.update))
            }
        }
    }

    private fun setupInteractions() {
        requireView().findViewById<MaterialCardView>(R.id.menuitem_close)?.setOnSafeClickListener {
            navController?.popBackStack()
        }

        // When checkRequiredFields finds an unmet minimum, it scrolls to that section and nothing
        // is written to the cart.
        requireView().findViewById<SideTextButton>(R.id.menuitem_add)?.setOnSafeClickListener {
            if (checkRequiredFields()) {
                when (retrieveOpenedFrom()) {
                    // MENU item
                    MenuFragment::class.simpleName -> addMenuItemToBag()

                    // CHECKOUT item
                    CheckoutFragment::class.simpleName -> updateMenuItemForCheckout()
                }
            }
        }

        requireView().findViewById<QuantityButton>(R.id.menuitem_quantity).apply {
            // Every quantity change starts a fresh price update.
            setOnValueChangeListener {
                updateMenuPrice()
            }
        }
    }

    /**
     * Does nothing when the image or its croppedUrl is null. Otherwise it requests a small square
     * thumbnail sized by menu_thumbnail_image_size and a square image as wide as the screen. The
     * thumbnail shows while the larger image loads, and both cross-fade in.
     */
    private fun setupHeader(image: MenuItemImage?) {
        image?.croppedUrl?.let {
            val thumbnailImageTarget = resources.getDimensionPixelSize(R.dimen.menu_thumbnail_image_size)
            val thumbnailImageUrl = it.getCustomImageUrl(
                thumbnailImageTarget,
                thumbnailImageTarget,
                resources.getInteger(R.integer.menu_thumbnail_image_quality)
            )

            // Uses the system display metrics, not the window's, so the width is the full physical
            // screen width in pixels.
            val screenWidth: Int = Resources.getSystem().displayMetrics.widthPixels
            val toImageUrl = it.getCustomImageUrl(
                screenWidth,
                screenWidth,
                resources.getInteger(R.integer.menu_image_quality)
            )

            Glide.with(this)
                .load(toImageUrl)
                .thumbnail(
                    Glide.with(this)
                        .load(thumbnailImageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                )
                .placeholder(R.color.skeleton_background)
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(requireView().findViewById<ImageView>(R.id.menuitem_image))
        }
    }

    private fun setupList() {
        // Snaps the target row to the top, then adds the close button's bottom to the scroll
        // distance. The row therefore stops that many pixels lower, below the floating close
        // button.
        smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }

            override fun calculateDyToMakeVisible(view: View?, snapPreference: Int): Int {
                return super.calculateDyToMakeVisible(
                    view,
                    snapPreference
                ) + requireView().findViewById<MaterialCardView>(R.id.menuitem_close).bottom
            }
        }
        // View holders call updateItemView when an option changes, which triggers a price update.
        // Row clicks are ignored.
        adapter = NonPaginatedAdapterWithSectionRecyclerview<Pair<Any?, Any?>>(
            requireContext(),
            MenuItemDetailViewHolder::class,
            object :
                AdapterClickListener {
                override fun updateItemView(itemView: View, vararg data: Any?) {
                    updateMenuPrice()
                }

                override fun onClick(v: View, position: Int) {
                    // do nothing
                }
            }

        ).apply {
            setTopHeaderHolderClass(MenuItemDetailTopHeaderViewHolder::class)

            // only allow special instructions if specified by restaurant
            retrieveRestaurant()?.displayProperties?.let {
                if (it.enableSpecialInstructions) {
                    setFooterHolderClass(MenuItemDetailFooterViewHolder::class)
                    // One modal is built per setupList and reused for every footer tap. Its done
                    // button stores the text through the trimming setter and then rewrites the
                    // footer row.
                    val modal = ModalUtils.EditTextModal(
                        requireContext(),
                        getString(R.string.special_instructions),
                        button_text = getString(R.string.done),
                        isMultiLine = true,
                        isDismissable = true,
                        button_method = {
                            specialInstructions = it
                            updateMenuSpecialInstructions()
                        }
                    )
                    setFooterListener(object : AdapterClickListener {
                        override fun onClick(v: View, position: Int) {
                            if (!modal.isShowing) {
                                // The footer is read as the last list element. Its first value,
                                // when not null, becomes the input hint.
                                adapter.getList().last().let {
                                    (it.first as String?)?.let { hint ->
                                        modal.findViewById<EditText>(R.id.mem_edittext)
                                            .hint = hint
                                    }
                                    // Prefills the current instructions and places the cursor at
                                    // the end, or at 0 when they are null.
                                    modal.findViewById<EditText>(R.id.mem_edittext).apply {
                                        setText(specialInstructions)
                                        setSelection(specialInstructions?.length ?: 0)
                                    }
                                }

                                // A dismiss listener with the screen name is attached before every
                                // show. The analytics screen view is sent after the modal opens.
                                modal.setOnDismissListener(
                                    ItemSpecialInstructionsDismissListener(
                                        "Item Special Instructions"
                                    )
                                )
                                modal.show()

                                Analytics.viewScreen("Item Special Instructions")
                                EmbraceUtils.viewScreen("Item Special Instructions")
                            }
                        }
                    })
                }
            }
        }

        with(
            requireView().findViewById<RecyclerView>(R.id.menuitem_list)
        ) {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                ).apply {
                    // Dividers are drawn with the white color drawable.
                    ResourcesCompat.getDrawable(resources, android.R.color.white, null)?.let { this.setDrawable(it) }
                }
            )
            // Keeps up to 40 off-screen item views cached.
            setItemViewCacheSize(40)
            // The label is needed because, inside with(RecyclerView), a bare adapter would refer
            // to the RecyclerView's own property.
            adapter = this@MenuItemDetailDialogFragment.adapter
        }
    }

    /**
     * Modifiers methods
     */
    private fun updateMenu() {
        // Any other opener value leaves the list empty.
        when (retrieveOpenedFrom()) {
            // MENU
            MenuFragment::class.simpleName -> updateMenuFromMenuFragment()

            // CHECKOUT
            CheckoutFragment::class.simpleName -> updateMenuFromCheckoutFragment()
        }
    }

    /**
     * Returns (base + checked modifiers) × quantity. The base is singleMenuSize's price, replaced
     * by the checked option of any String section. For example, a size at 8.0, modifiers at 1.5
     * and 0.5 and quantity 2 give (8 + 2) × 2 = 20.0. As a side effect it recomputes
     * requiredFieldPosition, which checkRequiredFields reads.
     */
    internal fun getTotalPrice(): Double {
        var totalModifiersPrice = 0.0
        requiredFieldPosition = null

        // sizes-region
        var sizePrice = singleMenuSize?.price ?: 0.0

        // sizes-region

        // modifiers-region
        adapter.getList().forEachIndexed { position: Int, item: Any? ->
            (item as? Pair<*, *>)?.let { pair ->
                when (pair.first) {
                    is String -> {
                        (pair.second as? MutableList<MenuItemCRbtn>)?.find { cRbtn ->
                            cRbtn.isChecked
                        }?.let {
                            // The footer pair also has a String first, but its second is a String,
                            // so the list cast yields null and it adds nothing.
                            sizePrice = it.price ?: 0.0
                        }
                    }
                    is MenuModifierCategory -> {
                        (pair.second as? MutableList<MenuItemCRbtn>)?.filter { cRbtn ->
                            cRbtn.isChecked
                        }?.let { checkedRbtnList ->
                            val category = pair.first as MenuModifierCategory

                            // Only the first failing section is kept. For example, a section at
                            // position 2 with minQuantity 1 and nothing checked sets the value to
                            // 2, and later sections are then skipped.
                            if (requiredFieldPosition == null) {
                                requiredFieldPosition =
                                    if (category.minQuantity > 0 && checkedRbtnList.size < category.minQuantity) position else null
                            }

                            checkedRbtnList.forEach {
                                // Options with a null price add 0.
                                totalModifiersPrice += it.price ?: 0.0
                            }
                        }
                    }
                }
            }
        }
        // modifiers-region

        return (sizePrice + totalModifiersPrice) * requireView().findViewById<QuantityButton>(R.id.menuitem_quantity).getCurrentValue().toDouble()
    }

    /**
     * Builds a new cart entry from the current list. The checked size option gives id and size.
     * Each modifier section with at least one checked option that has a non-null modifierId
     * becomes a MenuItemCategory of those ids.
     */
    private fun getShoppingCartItem(): ShoppingCartItem {
        return ShoppingCartItem().apply {
            adapter.getList().forEach { item ->
                item.let { pair ->
                    when (pair.first) {
                        is String -> {
                            (pair.second as? MutableList<MenuItemCRbtn>)?.find { cRbtn ->
                                cRbtn.isChecked
                            }?.let {
                                id = it.id
                                size = it.name
                            }
                        }
                        is MenuModifierCategory -> {
                            (pair.second as? MutableList<MenuItemCRbtn>)?.filter { cRbtn ->
                                cRbtn.isChecked
                            }?.mapNotNullTo(arrayListOf()) { cRbtn ->
                                cRbtn.modifierId
                            }.let { checkedRbtnModifierIdList ->
                                if (checkedRbtnModifierIdList.isNullOrEmpty().not()) {
                                    modifierCategories.add(
                                        MenuItemCategory().apply {
                                            modifiers = checkedRbtnModifierIdList
                                            id = (pair.first as? MenuModifierCategory)?.id
                                            name =
                                                (pair.first as? MenuModifierCategory)?.name ?: ""
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Runs after the loop, so singleMenuSize's id, name and size win over anything set
            // there.
            singleMenuSize?.let {
                this.id = it.id
                this.name = it.name
                this.size = it.size
            }

            quantity = requireView().findViewById<QuantityButton>(R.id.menuitem_quantity).getCurrentValue()
            specialInstructions = this@MenuItemDetailDialogFragment.specialInstructions
            // Stores the deep copy, with its current checked states, on the cart entry.
            menuItemUI = this@MenuItemDetailDialogFragment.menuItemUI

            generateUniqueId()
        }
    }

    /**
     * Same build as getShoppingCartItem, but it mutates the object returned by
     * retrieveShoppingCartItem. It clears its modifierCategories first so that categories from the
     * earlier selection don't remain.
     */
    private fun getMenuItemForCheckoutFragment(): ShoppingCartItem? {
        return retrieveShoppingCartItem()?.apply {
            modifierCategories.clear()

            adapter.getList().forEach { item ->
                item.let { pair ->
                    when (pair.first) {
                        is String -> {
                            (pair.second as? MutableList<MenuItemCRbtn>)?.find { cRbtn ->
                                cRbtn.isChecked
                            }?.let {
                                id = it.id
                                size = it.name
                            }
                        }
                        is MenuModifierCategory -> {
                            (pair.second as? MutableList<MenuItemCRbtn>)?.filter { cRbtn ->
                                cRbtn.isChecked
                            }?.mapNotNullTo(arrayListOf()) { cRbtn ->
                                cRbtn.modifierId
                            }.let { checkedRbtnModifierIdList ->
                                if (checkedRbtnModifierIdList.isNullOrEmpty().not()) {
                                    modifierCategories.add(
                                        MenuItemCategory().apply {
                                            modifiers = checkedRbtnModifierIdList
                                            id = (pair.first as? MenuModifierCategory)?.id
                                            name =
                                                (pair.first as? MenuModifierCategory)?.name ?: ""
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }

            singleMenuSize?.let {
                this.id = it.id
                this.name = it.name
                this.size = it.size
            }

            quantity = requireView().findViewById<QuantityButton>(R.id.menuitem_quantity).getCurrentValue()
            specialInstructions = this@MenuItemDetailDialogFragment.specialInstructions
            menuItemUI = this@MenuItemDetailDialogFragment.menuItemUI

            generateUniqueId()
        }
    }

    /**
     * Clears the list, then adds the header image and a top header. With sizeOptions, the header
     * shows the item's name and description and a choose_size section follows. Without them,
     * parentMenuCategoryItem provides the header and becomes singleMenuSize. Modifier pairs are
     * appended as they are.
     */
    private fun updateMenuFromMenuFragment() {
        adapter.clearAll()
        menuItemUI?.let { menuItemUI ->
            setupHeader(menuItemUI.image)

            if (menuItemUI.sizeOptions.firstOrNull() != null) {
                adapter.addTopHeader(
                    Pair(
                        first = menuItemUI.name, second = menuItemUI.description
                    )
                )
                adapter.addToList(
                    Pair(
                        first = getString(R.string.choose_size), second = menuItemUI.sizeOptions
                    )
                )
            } else {
                menuItemUI.parentMenuCategoryItem?.let {
                    singleMenuSize = it
                    adapter.addTopHeader(
                        Pair(
                            first = it.name, second = it.description
                        )
                    )
                }
            }

            menuItemUI.modifiers.forEach { item: Pair<Any?, Any?> -> adapter.addToList(item) }

            // The footer is added only when instructions are enabled and the text is non-null. An
            // empty text falls back to the default string, and the instructions part starts blank.
            if (retrieveRestaurant()?.displayProperties?.enableSpecialInstructions == true) {
                retrieveRestaurant()?.displayProperties?.specialInstructionText?.let {
                    adapter.addFooter(
                        Pair(
                            first = if (it.isEmpty()) getString(R.string.special_instruction_default) else it,
                            second = ""
                        )
                    )
                }
            }

            adapter.notifyDataSetChanged()

            // Prices the freshly built list, which also sets requiredFieldPosition.
            updateMenuPrice()
        }
    }

    /**
     * Builds the same list as the menu path, but restores the saved quantity (null becomes 1) and
     * saved instructions. Checked states come from the copy of the cart entry's menuItemUI.
     */
    private fun updateMenuFromCheckoutFragment() {
        adapter.clearAll()
        retrieveShoppingCartItem()?.let { shoppingCartItem ->
            requireView().findViewById<QuantityButton>(R.id.menuitem_quantity)
                .setCurrentValue(shoppingCartItem.quantity ?: 1)

            menuItemUI?.let { listItem ->
                setupHeader(listItem.image)

                if (listItem.sizeOptions.firstOrNull() != null) {
                    adapter.addTopHeader(
                        Pair(
                            first = listItem.name, second = listItem.description
                        )
                    )
                    adapter.addToList(
                        Pair(
                            first = getString(R.string.choose_size),
                            second = listItem.sizeOptions
                        )
                    )
                } else {
                    listItem.parentMenuCategoryItem?.let {
                        singleMenuSize = it
                        adapter.addTopHeader(
                            Pair(
                                first = it.name, second = it.description
                            )
                        )
                    }
                }

                listItem.modifiers.forEach { item: Pair<Any?, Any?> ->
                    adapter.addToList(
                        item
                    )
                }

                if (retrieveRestaurant()?.displayProperties?.enableSpecialInstructions == true) {
                    retrieveRestaurant()?.displayProperties?.specialInstructionText?.let {
                        adapter.addFooter(
                            Pair(
                                first = if (it.isEmpty()) getString(R.string.special_instruction_default) else it,
                                second = shoppingCartItem.specialInstructions
                            )
                        )
                    }
                }

                // Keeps the modal prefill and the rebuilt cart entry in line with the saved text,
                // trimmed by the setter.
                specialInstructions = shoppingCartItem.specialInstructions
                adapter.notifyDataSetChanged()

                updateMenuPrice()
            }
        }
    }


    /**
     * Rewrites the last row only when both of its values are Strings, as the footer's are. A null
     * field becomes "".
     */
    private fun updateMenuSpecialInstructions() {
        adapter.getList().last().let {
            if (it.first is String && it.second is String) {
                adapter.getList()[adapter.getList().lastIndex] = Pair(
                    first = it.first, second = specialInstructions ?: ""
                )
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun updateMenuPrice() {
        // Hands an UpdateMenuPriceTask built with this fragment to Anko's doAsyncResult, which
        // runs it on a background executor with no exception handler.
        doAsyncResult(null, UpdateMenuPriceTask(this))
    }

    // Add to Bag
    private fun addMenuItemToBag() {
        // Creates the cart on first use, with an empty restaurant id when none is known. An entry
        // with the same clientId gets its quantity increased instead of being added again: for
        // example, 2 plus 3 gives 5, and a null existing quantity takes the new one.
        val menuItemForBag = getShoppingCartItem()

        if (MemoryStorage.shoppingCart == null) {
            MemoryStorage.shoppingCart = ShoppingCart(
                restaurantId = retrieveRestaurant()?.id ?: "",
                restaurantMenuId = MemoryStorage.restaurantMenu?.id,
                meta = Meta("android_v3")
            )
        }

        MemoryStorage.shoppingCart?.let { shoppingCart ->
            val index = shoppingCart.items?.indexOfFirst {
                it.clientId == menuItemForBag.clientId
            }

            // if MenuItem already exist in ShoppingCart update MenuItem quantity
            if (index != null && index >= 0) {
                shoppingCart.items?.get(index)?.let {
                    it.quantity = it.quantity?.plus(menuItemForBag.quantity ?: 0) ?: menuItemForBag.quantity
                }
            } else {
                // Only a new entry is appended and passed to AddToBagTask. The change observer
                // fires in both branches, then the dialog pops.
                shoppingCart.items?.add(menuItemForBag)

                // add to bag in the background
                shoppingCart.doAsync(null, AddToBagTask(menuItemForBag, this@MenuItemDetailDialogFragment))
            }

            MemoryStorage.invokeShoppingCartChangeObserver()
        }

        navController?.popBackStack()
    }

    // Update MenuItem for checkout
    private fun updateMenuItemForCheckout() {
        // A quantity of 0 or less removes the entry matched by internalUuid. If the cart ends up
        // empty, the stack pops up to and including checkoutFragment. Otherwise the previous entry
        // is marked and the stack pops once.
        if (requireView().findViewById<QuantityButton>(R.id.menuitem_quantity).getCurrentValue() <= 0) {
            retrieveShoppingCartItem()?.let { originalShoppingCartItem ->
                MemoryStorage.shoppingCart?.let { shoppingCart ->
                    shoppingCart.items?.find {
                        it.internalUuid == originalShoppingCartItem.internalUuid
                    }?.let { removeItem ->
                        if (shoppingCart.items?.remove(removeItem) == true) {
                            MemoryStorage.invokeShoppingCartChangeObserver()
                        }

                        // Navigate back to CheckoutFragment
                        if (shoppingCart.items.isNullOrEmpty()) {
                            navController?.popBackStack(R.id.checkoutFragment, true)
                        } else {
                            updatePreviousStackEntry(true, this::class.java.simpleName)
                            navController?.popBackStack()
                        }
                    }
                }
            }
        } else {
            // Edits are merged by clientId. With cart [A(original, clientId X, qty 1), B(clientId
            // Y, qty 2)], if A is edited so its clientId becomes Y, B is treated as a duplicate:
            // the quantity becomes 1 + 2 = 3, B is removed and the result takes A's index.
            val updatedShoppingCartItem = getMenuItemForCheckoutFragment()

            updatedShoppingCartItem?.let { sCartItem ->
                retrieveShoppingCartItem()?.let { originalShoppingCartItem ->
                    MemoryStorage.shoppingCart?.let { shoppingCart ->
                        // Consolidate MenuItem if found duplicates
                        val duplicates =
                            shoppingCart.items?.filter { it != originalShoppingCartItem && it.clientId == sCartItem.clientId }
                        sCartItem.quantity =
                            sCartItem.quantity?.plus(duplicates?.sumBy { it.quantity ?: 0 } ?: 0)
                        shoppingCart.items?.removeAll(duplicates ?: emptyList())

                        val indexOfItemToDelete =
                            shoppingCart.items?.indexOf(originalShoppingCartItem) ?: -1
                        // When the original entry isn't found, the error is logged and only the
                        // duplicate removal has happened. The observer still fires and the dialog
                        // still pops.
                        if (indexOfItemToDelete >= 0) {
                            shoppingCart.items?.remove(originalShoppingCartItem)
                            val mutableDuplicates =
                                shoppingCart.items?.filter { it.clientId == sCartItem.clientId }
                            sCartItem.quantity =
                                sCartItem.quantity?.plus(mutableDuplicates?.sumBy { it.quantity ?: 0 }
                                    ?: 0)
                            shoppingCart.items?.removeAll(mutableDuplicates ?: emptyList())

                            // menuItemInfo is carried over from the original entry before the
                            // result is inserted at its old index.
                            sCartItem.menuItemInfo = originalShoppingCartItem.menuItemInfo
                            shoppingCart.items?.add(indexOfItemToDelete, sCartItem)
                        } else {
                            Timber.e("Could not remove menu item at index $indexOfItemToDelete , MenuItem id: ${originalShoppingCartItem.id} name: ${originalShoppingCartItem.name}")
                        }
                    }

                    MemoryStorage.invokeShoppingCartChangeObserver()

                    // Navigate back to CheckoutFragment
                    updatePreviousStackEntry(true, this::class.java.simpleName)
                    navController?.popBackStack()
                }
            }
        }
    }

    /**
     * Returns true when no section is short. Otherwise it scrolls to the stored index and sets
     * showError and animate on that MenuModifierCategory. It then rebinds the row and returns
     * false. The index comes from the most recent getTotalPrice call.
     */
    private fun checkRequiredFields(): Boolean {
        requiredFieldPosition?.let {
            if (!requireView().findViewById<RecyclerView>(R.id.menuitem_list).hasNestedScrollingParent(
                    ViewCompat.TYPE_NON_TOUCH
                )
            ) {
                // Starts a non-touch nested scroll, when one isn't already running, so nested
                // scrolling parents can follow the programmatic scroll.
                requireView().findViewById<RecyclerView>(R.id.menuitem_list).startNestedScroll(
                    ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH
                )
            }
            smoothScroller.targetPosition = it
            requireView().findViewById<RecyclerView>(R.id.menuitem_list).layoutManager?.startSmoothScroll(
                smoothScroller
            )

            adapter.getList()[it].let { pair ->
                when (pair.first) {
                    is MenuModifierCategory -> {
                        (pair.first as? MenuModifierCategory)?.showError = true
                    }
                }
            }
            adapter.getList()[it].let { pair ->
                when (pair.first) {
                    is MenuModifierCategory -> {
                        (pair.first as? MenuModifierCategory)?.animate = true
                    }
                }
            }

            adapter.notifyItemChanged(it)
            return false
        }
        return true
    }
}
