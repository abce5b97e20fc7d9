/*
 * Renders one section of a menu item's detail screen as a header plus a column of choice rows, and
 * keeps each row's checked state in step with the backing MenuItemCRbtn objects. bind takes a
 * Pair. If its first element is a String, the section gets a plain title and radio rows. If it is
 * a MenuModifierCategory, the header shows the min/max rule, and the rows are radio buttons when
 * exactly one choice is required and checkboxes otherwise. The listeners built for each row write
 * isChecked into the models, clear sibling rows in single-choice groups, redraw the header with
 * the new count and report through the AdapterClickListener. bind must set itemList before the
 * rows are built, because every listener reads it when it fires.
 */
package com.garrero.modules.menu.item

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.view.children

import com.garrero.R
import com.zalrofen.models.MenuItemCRbtn
import com.zalrofen.models.MenuModifierCategory
import com.zalrofen.services.extensions.convertToCurrency
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import kotlinx.android.synthetic.main.item_menu_item.view.*
import kotlinx.android.synthetic.main.item_menu_item_detail_checkbox.view.*
import kotlinx.android.synthetic.main.item_menu_item_detail_radiobutton.view.*

class MenuItemDetailViewHolder(itemView: View, val listener: AdapterClickListener? = null) :
    BaseViewHolder<Pair<Any, Any>>(itemView, listener) {

    private var optionsLimit = Pair(0, 0)

    // Models behind the rows currently shown. Listeners read this field when they fire, not when
    // they are created, so a rebind replaces the list they act on. If the cast in bind fails, it
    // stays null and the listeners' sibling-clearing steps do nothing.
    private var itemList: List<MenuItemCRbtn>? = null

    // Resets every header view and removes old rows before drawing, because a recycled holder
    // still carries the previous section's text, enabled state and child views. Input that is
    // neither a String nor a MenuModifierCategory leaves the section blank.
    override fun bind(item: Pair<Any, Any>, position: Int) {
        with(itemView) {
            imi_header_title.text = ""
            imi_required_frame.isEnabled = false
            imi_required_text.text = ""

            imi_cells_frame.removeAllViews()
            when (val firstItem = item.first) {
                is String -> {
                    setupHeader(firstItem)
                    (item.second as? List<MenuItemCRbtn>)?.let {
                        itemList = it
                        // Size rows get a freshly built category rather than one from the data, so
                        // their listeners see that object's default limits and id.
                        setupSizeList(
                            MenuModifierCategory(),
                            it
                        )
                    }
                }
                is MenuModifierCategory -> {
                    itemList = item.second as? ArrayList<MenuItemCRbtn>
                    firstItem.run {
                        setupHeader(this)
                        // The whole pair is passed on, so the row builders get both the category
                        // rules and the model list.
                        setupMenuItemList(item as Pair<MenuModifierCategory, ArrayList<MenuItemCRbtn>>)
                    }
                }
                else -> {}
            }
        }
    }

    // Plain title for size lists: the requirement badge is hidden but keeps its space, because it
    // is made INVISIBLE rather than GONE.
    private fun setupHeader(item: String) {
        with(itemView) {
            imi_required_frame.visibility = View.INVISIBLE
            imi_header_title.text = item.capitalize()
        }
    }

    // Draws the header for a modifier category. totalCheckedCount is the number of chosen rows
    // after the current change, so the badge colour can reflect the new state. bind calls this
    // with 0.
    @SuppressLint("SetTextI18n")
    private fun setupHeader(item: MenuModifierCategory, totalCheckedCount: Int = 0) {
        with(itemView) {
            optionsLimit = Pair(item.minQuantity, item.maxQuantity)
            imi_required_frame.visibility = View.VISIBLE
            // showError is a one-shot request. The badge turns RE2 while fewer than minQuantity
            // rows are chosen and PE1 once the minimum is met, and the flag is cleared so later
            // redraws keep the colour they already have. Example: min 2, count 1 gives RE2 with
            // the text enabled.
            if (item.showError) {
                imi_required_frame.setCardBackgroundColor(
                    if (totalCheckedCount >= item.minQuantity)
                        context.getColor(R.color.PE1)
                    else
                        context.getColor(R.color.RE2)
                )
                imi_required_text.isEnabled = totalCheckedCount < item.minQuantity
                item.showError = false
            }

            // A required category always shows a badge. The title gets "(Up to N)" only when the
            // maximum is above 1 and differs from the minimum. Example: min 1, max 3 gives "Name
            // (Up to 3)", while min 2, max 2 gives just "Name".
            if (item.minQuantity > 0) {
                imi_required_text.text = when {
                    item.minQuantity == 1 -> context.getString(R.string.required_menu_items)
                    else -> String.format(
                        context.getString(R.string.required_menuitem_with_param),
                        item.minQuantity
                    )
                }

                imi_header_title.text = when {
                    item.maxQuantity > 1 && item.maxQuantity != item.minQuantity -> item.name.capitalize() + " (Up to " + item.maxQuantity.toString() + ")"
                    else -> item.name.capitalize()
                }

            } else {
                imi_header_title.text = item.name.capitalize()

                // An optional category shows an "up to" badge when it has a maximum. With a
                // maximum of 0 the badge is hidden.
                when {
                    item.maxQuantity > 0 -> {
                        imi_required_text.text = String.format(
                            context.getString(R.string.upto_menu_items, item.maxQuantity)
                        )
                    }
                    else -> imi_required_frame.visibility = View.INVISIBLE
                }
            }

            // Shrinks the badge and its text by 10% over 300 ms, then runs the end actions. The
            // flag is reset so the animation plays once per request, not on every rebind.
            if (item.animate) {
                imi_required_frame?.run {
                    this.animate().alphaBy(1.0f)
                        .scaleXBy(-0.1F)
                        .scaleYBy(-0.1F)
                        .setDuration(300)
                        .withEndAction(MenuItemDetailViewHolderSetupHeaderClosure1x1x1(this))
                }
                imi_required_text?.run {
                    this.animate().alphaBy(1.0f)
                        .scaleXBy(-0.1F)
                        .scaleYBy(-0.1F)
                        .setDuration(300)
                        .withEndAction(MenuItemDetailViewHolderSetupHeaderClosure1x2x1(this))
                }
                item.animate = false
            }
        }
    }

    // Clears the cells first, so calling this twice never duplicates rows.
    private fun setupSizeList(
        menuModifierCategory: MenuModifierCategory,
        item: List<MenuItemCRbtn>
    ) {
        with(itemView) {
            imi_cells_frame.removeAllViews()
            item.forEach {
                val view =
                    getRadioButtonForSizes(menuModifierCategory, it)
                imi_cells_frame.addView(view)
            }
        }
    }

    private fun setupMenuItemList(item: Pair<MenuModifierCategory, ArrayList<MenuItemCRbtn>>) {
        with(itemView) {
            imi_cells_frame.removeAllViews()
            // Only a category requiring exactly one choice gets radio rows. Anything else,
            // including min 0, max 1, uses checkboxes, and checkBoxListener makes those behave as
            // single choice.
            if (item.first.minQuantity == 1 && item.first.maxQuantity == 1) {
                item.second.forEach {
                    imi_cells_frame.addView(getRadioButton(item.first, it))
                }
            } else {
                item.second.forEach {
                    imi_cells_frame.addView(getCheckbox(item.first, it, item.second))
                }
            }
        }
    }

    private fun getCheckbox(
        menuModifierCategory: MenuModifierCategory,
        item: MenuItemCRbtn,
        list: ArrayList<MenuItemCRbtn>
    ): View {
        // The row is inflated against the cells frame for layout params but not attached. The
        // caller adds it right after this returns, which is why childCount at this point equals
        // the row's eventual index.
        val view = with(itemView) {
            LayoutInflater.from(context)
                .inflate(R.layout.item_menu_item_detail_checkbox, imi_cells_frame, false).apply {
                    // the tag is the row's position, used to tell the rows apart in the listener
                    this.imidc_checkbox.tag = itemView.imi_cells_frame.childCount
                    this.imidc_checkbox.text = item.name
                    this.imidc_checkbox.isChecked = item.isChecked
                    // A null price is treated as 0, and rows with no positive price show an empty
                    // price field.
                    this.imidc_price.text = when { item.price ?: 0.0 > 0 -> item.price?.convertToCurrency() else -> "" }
                    // A tap anywhere on the row goes through the safe-click wrapper, separately
                    // from the checkbox's own change listener.
                    this.setOnSafeClickListener(MenuItemDetailViewHolderGetCheckboxClosure1x1(this))
                    this.imidc_checkbox.setOnCheckedChangeListener(
                        checkBoxListener(
                            menuModifierCategory,
                            item
                        )
                    )
                }
        }
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun checkBoxListener(
        menuModifierCategory: MenuModifierCategory,
        item: MenuItemCRbtn
    ): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            // optional single choice: the checkboxes behave like radio buttons
            if (menuModifierCategory.minQuantity < 1 && menuModifierCategory.maxQuantity == 1) {
                // Changes made while the box is disabled come from the sibling-clearing loop below
                // and are ignored here, which stops the listeners from calling each other in a
                // cascade.
                if (buttonView.isEnabled) {
                    item.apply { this.isChecked = isChecked }
                    // Siblings are matched by id when the item has one, otherwise by modifierId.
                    // When both are null, no model is cleared and the listener is not notified.
                    item.id?.let {
                        itemList?.filter { all -> all.id != item.id }
                            ?.forEach { filtered -> filtered.isChecked = false }
                        listener?.updateItemView(itemView)
                    } ?: item.modifierId?.let {
                        itemList?.filter { all -> all.modifierId != item.modifierId }
                            ?.forEach { filtered -> filtered.isChecked = false }
                        listener?.updateItemView(itemView)
                    }
                    with(itemView) {
                        imi_cells_frame.children.forEach { child ->
                            (child.findViewById(R.id.imidc_checkbox) as AppCompatCheckBox?)?.run {
                                // disabled while unchecking so this listener ignores the change
                                if (tag != buttonView.tag) {
                                    isEnabled = false
                                    this.isChecked = false
                                    isEnabled = true
                                }
                            }
                        }
                    }
                    // The header is redrawn with a count of 1, and only for categories that have
                    // an id.
                    if (menuModifierCategory.id != null) {
                        setupHeader(menuModifierCategory, 1)
                    }
                }
            } else {
                // The count is taken before this change is applied to item, so it does not yet
                // include the row being toggled.
                val checkedCount = itemList?.filter { it.isChecked }?.count() ?: 0
                // Rejects a check that would go past the limit by unchecking the box, which calls
                // this listener again with isChecked false. Example: max 2 with 2 already chosen;
                // the re-entry redraws the header with 2 and leaves the item unchecked. A
                // maxQuantity of 0 means no limit.
                if (isChecked && checkedCount >= menuModifierCategory.maxQuantity && menuModifierCategory.maxQuantity != 0) {
                    buttonView.isChecked = false
                } else {
                    when {
                        !isChecked -> {
                            // Subtracts one only if the model was still checked. Example: 3
                            // chosen, and one of them unchecked, redraws the header with 2.
                            setupHeader(menuModifierCategory, if (item.isChecked) checkedCount - 1 else checkedCount)
                            buttonView.isChecked = false
                            item.isChecked = false
                        }
                        else -> {
                            // The header is drawn with the new count before the model is updated,
                            // so checkedCount + 1 stands in for the count after the change.
                            setupHeader(menuModifierCategory, checkedCount + 1)
                            item.isChecked = isChecked
                        }
                    }
                }
                // The listener is notified on every path through this branch, including the
                // re-entrant call caused by a rejected check.
                listener?.updateItemView(itemView)
            }
        }
    }

    // Same row as getRadioButton, but without the row-wide click handler.
    @SuppressLint("SetTextI18n")
    private fun getRadioButtonForSizes(
        menuModifierCategory: MenuModifierCategory,
        item: MenuItemCRbtn
    ): View {
        val view = with(itemView) {
            LayoutInflater.from(context)
                .inflate(R.layout.item_menu_item_detail_radiobutton, imi_cells_frame, false)
                .apply {
                    this.imidr_radibutton.tag = itemView.imi_cells_frame.childCount
                    this.imidr_radibutton.text = item.name
                    this.imidr_radibutton.isChecked = item.isChecked
                    this.imidr_price.text = when { item.price ?: 0.0 > 0 -> item.price?.convertToCurrency() else -> "" }
                    this.imidr_radibutton.setOnCheckedChangeListener(
                        radioButtonListener(
                            menuModifierCategory,
                            item
                        )
                    )
                }
        }
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun getRadioButton(
        menuModifierCategory: MenuModifierCategory,
        item: MenuItemCRbtn
    ): View {
        val view = with(itemView) {
            LayoutInflater.from(context).inflate(
                R.layout.item_menu_item_detail_radiobutton,
                imi_cells_frame,
                false
            ).apply {
                this.imidr_radibutton.tag = itemView.imi_cells_frame.childCount
                this.imidr_radibutton.text = item.name
                this.imidr_radibutton.isChecked = item.isChecked
                this.imidr_price.text = when { item.price ?: 0.0 > 0 -> item.price?.convertToCurrency() else -> "" }
                // Unlike size rows, this row also reacts to taps outside the radio button itself.
                this.setOnSafeClickListener(MenuItemDetailViewHolderGetRadioButtonClosure1x1(this))
                this.imidr_radibutton.setOnCheckedChangeListener(
                    radioButtonListener(
                        menuModifierCategory,
                        item
                    )
                )
            }
        }
        return view
    }

    // Enforces single choice by hand, for both the size rows and the category radio rows. The
    // model is updated first, then the other models are cleared, then every other radio row in the
    // frame is unchecked, and the header is redrawn last.
    private fun radioButtonListener(
        menuModifierCategory: MenuModifierCategory,
        item: MenuItemCRbtn
    ): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isEnabled) {
                item.apply { this.isChecked = isChecked }
                item.id?.let {
                    itemList?.filter { all -> all.id != item.id }
                        ?.forEach { filtered -> filtered.isChecked = false }
                    listener?.updateItemView(itemView)
                } ?: item.modifierId?.let {
                    itemList?.filter { all -> all.modifierId != item.modifierId }
                        ?.forEach { filtered -> filtered.isChecked = false }
                    listener?.updateItemView(itemView)
                }
                // Rows are told apart by the tag set when they were built, which is their position
                // in the frame. The row that fired keeps its state.
                with(itemView) {
                    imi_cells_frame.children.forEach { child ->
                        (child.findViewById(R.id.imidr_radibutton) as AppCompatRadioButton?)?.run {
                            // disabled while unchecking so this listener ignores the change
                            if (tag != buttonView.tag) {
                                isEnabled = false
                                this.isChecked = false
                                isEnabled = true
                            }
                        }
                    }
                }
                if (menuModifierCategory.id != null) {
                    setupHeader(menuModifierCategory, 1)
                }
            }
        }
    }

    // Layout whose views the synthetic item_menu_item imports refer to. It is the row layout this
    // holder expects to wrap.
    companion object {
        const val layoutId = R.layout.item_menu_item
    }
}
