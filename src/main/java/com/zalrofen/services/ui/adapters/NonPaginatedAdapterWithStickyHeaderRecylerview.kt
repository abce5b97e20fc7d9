/*
 * Shows one mixed list in a RecyclerView. The list may hold a leading String disclaimer,
 * HeaderData headers, and items of type T. Each view type is a layout resource ID, read by
 * reflection at construction from the companion objects of the holder classes. getItemViewType
 * picks a layout from each element's runtime type. onCreateViewHolder inflates that layout and
 * builds the holder through its first constructor as (view, listener). onBindViewHolder compares
 * the view type again to choose how to bind. As a HeaderItemDecorationListener, the adapter
 * answers header queries so that a decoration can draw the focused header for any position.
 * addDisclaimer and addToList do not notify observers, so callers must do it; clearAll notifies.
 */
package com.zalrofen.services.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrofen.R
import com.zalrofen.models.HeaderData
import com.zalrofen.services.ui.itemDecorations.HeaderItemDecorationListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseHeaderViewHolder
import com.zalrofen.services.ui.views.BaseViewHolder
import com.zalrofen.services.ui.views.EmptyViewHolder
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.declaredMembers
import timber.log.Timber

/**
 * A RecyclerView Adapter that supports generic data lists with sticky headers and empty cases.
 *
 * NonPaginatedAdapterWithStickyHeaderRecylerview is responsible to
 * create the view holder when you pass in the BaseViewHolder classes; the layout resource IDs
 * are read from their companion objects.
 */
class NonPaginatedAdapterWithStickyHeaderRecylerview<T>(
    val context: Context,
    var headerViewHolder: KClass<out BaseHeaderViewHolder<HeaderData>>,
    val viewHolderClass: KClass<out BaseViewHolder<T>>,
    val itemListener: AdapterClickListener?,
    var headerListener: AdapterWithHeaderClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderItemDecorationListener {

    /**
     * When null, item_empty_view is used both to match the view type and to inflate the layout.
     */
    private var emptyLayout: Int? = null
    var disclaimerListener: AdapterClickListener? = null
    /**
     * Only the disclaimerHolderClass setter fills this. While it is null, getItemViewType gives
     * disclaimer rows item_empty_view, so they become EmptyViewHolders.
     */
    private var disclaimerLayout: Int? = null
    var disclaimerHolderClass: KClass<out BaseViewHolder<String>>? = null
        set(value) {
            // Only a non-null class updates disclaimerLayout, so assigning null keeps the earlier
            // layout. The layout is read from the first declared member of the companion, not by
            // name.
            if (value != null) {
                val companionObject = value.companionObject
                // Get the layoutId property from the companion object
                disclaimerLayout = companionObject?.declaredMembers?.first()?.call(field) as? Int
            }
            field = value
        }

    /**
     * Index 0 may hold the disclaimer String. HeaderData entries mark headers, and each header is
     * followed by its T items.
     */
    var list: ArrayList<Any> = arrayListOf()
    private val headerLayout: Int
    private val focusedHeaderLayout: Int
    private var viewHolderLayout: Int

    /**
     * The header companion must declare layoutId and focusedLayoutId. Otherwise a `!!` throws
     * during construction. For the item holder, the layout is the first declared member of its
     * companion.
     */
    init {
        val companionObject = headerViewHolder.companionObject!!
        // Get the layoutId property from the companion object
        val layoutIdProperty = companionObject.declaredMembers.firstOrNull { property -> property.name == "layoutId" }!!
        headerLayout = layoutIdProperty.call(headerViewHolder) as Int

        // Get the focusedLayoutId property from the companion object
        val focusedLayoutIdProperty = companionObject.declaredMembers.firstOrNull { property -> property.name == "focusedLayoutId" }!!
        focusedHeaderLayout = focusedLayoutIdProperty.call(headerViewHolder) as Int

        val viewHolderCompanion = viewHolderClass.companionObject!!
        // Get the layoutId property from the companion object
        viewHolderLayout = viewHolderCompanion.declaredMembers.first().call(headerViewHolder) as Int
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        return headerLayout
    }

    override fun getFocusedHeaderLayout(headerPosition: Int): Int {
        return focusedHeaderLayout
    }

    /**
     * Builds a fresh header holder around the decoration's view on every call, so this bind never
     * touches a holder the RecyclerView is using.
     */
    override fun bindFocusedHeader(header: View, headerPosition: Int) {
        val headerItem = getHeaderItem(headerPosition)
        if (headerItem != null) {
            (headerViewHolder.java.constructors.first().newInstance(header, headerListener) as? BaseHeaderViewHolder<HeaderData>)?.bindFocusedHeader(headerItem, headerPosition)
        }
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return itemPosition < this.list.size && itemPosition >= 0 && this.list[itemPosition] is HeaderData
    }

    /**
     * Walks back to the nearest header. For [H, a, b, H, c], position 2 returns 0 and position 4
     * returns 3. If no header lies above, it returns 0 even when index 0 is not a header.
     */
    override fun getHeaderPositionFromItem(itemPosition: Int): Int {
        var headerPosition = itemPosition
        while (!isHeader(headerPosition)) {
            headerPosition--

            if (headerPosition < 0) {
                headerPosition = 0
                break
            }
        }
        return headerPosition
    }

    /**
     * Branches are tested in order, so if two layout IDs are equal the earlier branch wins.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            emptyLayout ?: R.layout.item_empty_view -> {
                return EmptyViewHolder(LayoutInflater.from(parent.context).inflate(emptyLayout ?: R.layout.item_empty_view, parent, false))
            }
            viewHolderLayout -> return (viewHolderClass.java.constructors.first().newInstance(LayoutInflater.from(parent.context).inflate(viewHolderLayout, parent, false), itemListener) as? BaseViewHolder<*>)!!
            focusedHeaderLayout -> {
                return (headerViewHolder.java.constructors.first().newInstance(LayoutInflater.from(parent.context).inflate(focusedHeaderLayout, parent, false), headerListener) as? BaseHeaderViewHolder<*>)!!
            }
            headerLayout -> {
                return (headerViewHolder.java.constructors.first().newInstance(LayoutInflater.from(parent.context).inflate(headerLayout, parent, false), headerListener) as? BaseHeaderViewHolder<*>)!!
            }
            // Falls back to an empty view when the layout or the holder class is missing.
            disclaimerLayout -> {
                return disclaimerLayout?.let { layout ->
                    disclaimerHolderClass?.let { holderClass ->
                        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                        (holderClass.java.constructors.first()?.newInstance(view, disclaimerListener) as? BaseViewHolder<*>)!!
                    }
                } ?: EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_empty_view, parent, false))
            }
            else -> return EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_empty_view, parent, false))
        }
    }

    /**
     * A list that holds only the disclaimer reports zero rows, so the disclaimer alone is not
     * shown.
     */
    override fun getItemCount(): Int {
        return if (list.size == 1 && list.first() is String) {
            0
        } else {
            list.size
        }
    }

    /**
     * T is erased, so this cast does not filter by type. Callers check the runtime type
     * themselves, as the disclaimer branch does with `is String`.
     */
    private fun getItem(position: Int): T? {
        return if (list.size > position) {
            list[position] as? T
        } else {
            null
        }
    }

    private fun getHeaderItem(position: Int): HeaderData? {
        return if (list.size > position) {
            list[position] as? HeaderData
        } else {
            null
        }
    }

    /**
     * Keeps at most one disclaimer, always at index 0.
     */
    fun addDisclaimer(text: String) {
        if (list.firstOrNull() is String) {
            list[0] = text
        } else {
            list.add(0, text)
        }
    }

    /**
     * The header, when given, is appended before its items.
     */
    fun addToList(newList: List<T>, header: HeaderData?) {
        header?.let {
            this.list.add(it)
        }
        newList.forEach {
            this.list.add(it as Any)
        }
    }

    /**
     * Rules apply in order. For [text, H, a, H, b], position 1 gets focusedHeaderLayout because it
     * is at index 1 or less, and position 3 gets headerLayout. A position past the end of a
     * non-empty list gets viewHolderLayout.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position < list.size && list[position] is String -> {
                disclaimerLayout ?: R.layout.item_empty_view
            }
            position < list.size && position <= 1 && list[position] is HeaderData -> {
                focusedHeaderLayout
            }
            position < list.size && list[position] is HeaderData -> {
                headerLayout
            }
            list.isNotEmpty() -> {
                viewHolderLayout
            } else -> {
                R.layout.item_empty_view
            }
        }
    }

    /**
     * Only BaseViewHolder instances get recycle followed by onDestroy.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is BaseViewHolder<*>) {
            holder.recycle()
            holder.onDestroy()
        }
    }

    /**
     * Each test calls getItemViewType again. When disclaimerLayout is null, no branch matches an
     * empty-view row, so it stays unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            when {
                getItemViewType(position) == disclaimerLayout -> {
                    val item = getItem(position)
                    if (item != null && item is String) {
                        (holder as? BaseViewHolder<String>)?.bind(item, position)
                    }
                }
                getItemViewType(position) == viewHolderLayout -> {
                    val item = getItem(position)
                    if (item != null) {
                        (holder as? BaseViewHolder<T>)?.bind(item, position)
                    }
                }
                getItemViewType(position) == headerLayout -> {
                    val headerItem = getHeaderItem(position)
                    if (headerItem != null) {
                        (holder as? BaseHeaderViewHolder<HeaderData>)?.bind(headerItem, position)
                    }
                }
                getItemViewType(position) == focusedHeaderLayout -> {
                    val headerItem = getHeaderItem(position)
                    if (headerItem != null) {
                        (holder as? BaseHeaderViewHolder<HeaderData>)?.bindFocusedHeader(headerItem, position)
                    }
                }
            }
        } catch (ex: NullPointerException) {
            // A NullPointerException thrown during binding is logged instead of crashing the list.
            Timber.e(ex)
        }
    }

    /**
     * Keeps a leading disclaimer only when a disclaimer holder class is set. Otherwise everything
     * is removed.
     */
    fun clearAll() {
        if (disclaimerHolderClass != null) {
            val disclaimerText = list.firstOrNull() as? String
            list.clear()
            if (disclaimerText != null) {
                list.add(disclaimerText)
            } else {
                list.clear()
            }
        } else {
            list.clear()
        }
        this.notifyDataSetChanged()
    }
}
