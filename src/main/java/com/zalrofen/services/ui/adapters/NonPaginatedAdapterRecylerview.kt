package com.zalrofen.services.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.zalrofen.R
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.zalrofen.services.ui.views.EmptyViewHolder
import kotlin.reflect.KClass

/**
 * A RecyclerView Adapter for a plain list, with an optional header view as first row and an
 * optional layout shown while the list is empty.
 *
 * The holders are built from the first BaseViewHolder class given; the layout resource ID is
 * read from its companion object. With a header view, adapter positions are the list indexes + 1.
 */
class NonPaginatedAdapterRecylerview<T>(
    val context: Context,
    val itemListener: AdapterClickListener?,
    vararg classes: KClass<out BaseViewHolder<in T>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Same, for callers naming the classes `viewHolderClasses` or passing an array without spread. */
    constructor(
        context: Context,
        itemListener: AdapterClickListener?,
        viewHolderClasses: Array<out KClass<out BaseViewHolder<in T>>>,
        @Suppress("UNUSED_PARAMETER") jvmSignature: Unit = Unit
    ) : this(context, itemListener, *viewHolderClasses)

    /**
     * The adapter's own copy; updateList replaces its contents.
     */
    val list: ArrayList<T> = arrayListOf()
    /**
     * Only the first class is used, and an empty vararg throws here.
     */
    private val viewHolderClass = classes.first()
    private val viewHolderLayout = viewHolderClass.companionLayout()
    private var headerView: View? = null
    private var emptyLayout: Int? = null

    private val headerCount get() = if (headerView != null) 1 else 0

    /**
     * Null for the header row and the empty row.
     */
    fun getItem(position: Int): T? = list.getOrNull(position - headerCount)

    fun updateList(newList: List<T>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    fun setHeaderView(view: View) {
        headerView = view
        notifyDataSetChanged()
    }

    fun setEmptyLayout(@LayoutRes layout: Int) {
        emptyLayout = layout
        notifyDataSetChanged()
    }

    /**
     * The empty row shows only when an emptyLayout is set. Without one, an empty list has no rows
     * beyond the header.
     */
    override fun getItemCount(): Int = headerCount + if (list.isEmpty() && emptyLayout != null) 1 else list.size

    /**
     * View types are layout resource IDs, so HEADER_VIEW_TYPE (1) cannot clash with one.
     */
    override fun getItemViewType(position: Int): Int = when {
        position < headerCount -> HEADER_VIEW_TYPE
        list.isEmpty() -> emptyLayout ?: R.layout.item_empty_view
        else -> viewHolderLayout
    }

    /**
     * Any other type is the empty layout's ID, inflated as given. setHeaderView must be called
     * before a header row is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        HEADER_VIEW_TYPE -> object : RecyclerView.ViewHolder(headerView!!) {}
        viewHolderLayout -> viewHolderClass.createHolder(parent.inflateItem(viewHolderLayout), itemListener)
        else -> EmptyViewHolder(parent.inflateItem(viewType))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header and empty rows have no item, so nothing is bound. The position passed on is the
        // adapter position.
        val item = getItem(position) ?: return
        (holder as? BaseViewHolder<T>)?.bind(item, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is BaseViewHolder<*>) {
            // Both run each time a row is recycled, and the holder may later be bound again from
            // the pool.
            holder.recycle()
            holder.onDestroy()
        }
    }

    private companion object {
        const val HEADER_VIEW_TYPE = 1
    }
}
