package com.zalrofen.services.ui.adapters.pagination

import android.content.Context
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.zalrofen.R
import com.zalrofen.models.HeaderData
import com.zalrofen.services.ui.adapters.companionLayout
import com.zalrofen.services.ui.adapters.createHolder
import com.zalrofen.services.ui.adapters.inflateItem
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.zalrofen.services.ui.views.EmptyViewHolder
import kotlin.reflect.KClass

/**
 * A RecyclerView Adapter for a list loaded page by page. While more pages may come, a loading row
 * ends the list; binding it asks the load-more listener for `limit` items from `offset` (the
 * caller moves `offset` on as pages arrive). HeaderData items are section titles.
 *
 * classes: [0] the item holder, [1] the HeaderData holder; layout ids from their companion objects.
 */
class PaginationAdapter<T>(
    val context: Context,
    val itemListener: AdapterClickListener?,
    classes: Array<out KClass<out BaseViewHolder<out T>>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val list: ArrayList<T> = arrayListOf()
    private val itemHolderClass = classes[0]
    private val headerHolderClass = classes[1]
    private val itemLayout = itemHolderClass.companionLayout()
    private val headerLayout = headerHolderClass.companionLayout()
    private var loadingLayout = R.layout.item_empty_view
    private var emptyLayout = R.layout.item_empty_view
    private var onLoadMore: ((offset: Int, limit: Int, query: HashMap<String, Any>) -> Unit)? = null
    private var isLoading = false
    private var showLoading = true

    var offset = 0
    val limit = 10
    var totalPages = 0
    var isLastPage = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    val isListEmpty get() = list.isEmpty()

    private val hasLoadingRow get() = showLoading && !isLastPage

    fun setLoadingLayout(@LayoutRes layout: Int) {
        loadingLayout = layout
    }

    fun setEmptyLayout(@LayoutRes layout: Int) {
        emptyLayout = layout
    }

    fun setOnLoadMoreListener(listener: (offset: Int, limit: Int, query: HashMap<String, Any>) -> Unit) {
        onLoadMore = listener
    }

    fun getItem(position: Int): T? = list.getOrNull(position)

    /** Replaces the whole list: no more pages are loaded. */
    fun updateList(newList: ArrayList<T>) {
        list.clear()
        list.addAll(newList)
        stopLoading()
    }

    /** Inserts a page (or part of it) at `position`. */
    fun addList(newList: ArrayList<T>, position: Int) {
        list.addAll(position, newList)
        isLoading = false
        notifyDataSetChanged()
    }

    fun stopLoading() {
        isLoading = false
        showLoading = false
        notifyDataSetChanged()
    }

    /** Empties the list and loads it again from the first page. */
    fun resetList() {
        list.clear()
        offset = 0
        totalPages = 0
        isLoading = false
        showLoading = true
        isLastPage = false
    }

    override fun getItemCount(): Int = list.size + if (hasLoadingRow || list.isEmpty()) 1 else 0

    override fun getItemViewType(position: Int): Int = when {
        position < list.size -> if (list[position] is HeaderData) headerLayout else itemLayout
        hasLoadingRow -> loadingLayout
        else -> emptyLayout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        itemLayout -> itemHolderClass.createHolder(parent.inflateItem(viewType), itemListener)
        headerLayout -> headerHolderClass.createHolder(parent.inflateItem(viewType), itemListener)
        else -> EmptyViewHolder(parent.inflateItem(viewType))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < list.size) {
            (holder as? BaseViewHolder<Any?>)?.bind(list[position], position)
        } else if (hasLoadingRow && !isLoading) {
            isLoading = true
            onLoadMore?.invoke(offset, limit, hashMapOf())
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is BaseViewHolder<*>) {
            holder.recycle()
            holder.onDestroy()
        }
    }
}
