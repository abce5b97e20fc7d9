/*
 * Keeps one list whose first element is the top header and whose last is the footer while those
 * flags are set. View types are the holders' layout ids, and holderClasses maps each id back to
 * the class that inflates and builds its holder by reflection. Only clearAll calls
 * notifyDataSetChanged; the add methods change the list without notifying.
 */
package com.zalrofen.services.ui.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import kotlin.reflect.KClass

/**
 * A RecyclerView Adapter for one flat list of [top header] + sections + [footer]; the list index
 * is the adapter position. Each part has its own BaseViewHolder class, whose layout resource ID
 * is read from its companion object.
 */
class NonPaginatedAdapterWithSectionRecyclerview<T>(
    val context: Context,
    val viewHolderClass: KClass<out BaseViewHolder<*>>,
    val itemListener: AdapterClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val list: ArrayList<T> = arrayListOf()
    /**
     * Read by reflection at construction; a holder class with no companion layoutId makes the
     * constructor throw.
     */
    private val viewHolderLayout = viewHolderClass.companionLayout()
    /**
     * Keys are layout ids (the view types); the header and footer classes join when they are set.
     */
    private val holderClasses = hashMapOf<Int, KClass<out BaseViewHolder<*>>>(viewHolderLayout to viewHolderClass)
    private var topHeaderLayout: Int? = null
    private var footerLayout: Int? = null
    private var footerListener: AdapterClickListener? = null
    private var hasTopHeader = false
    private var hasFooter = false

    fun setTopHeaderHolderClass(holder: KClass<out BaseViewHolder<*>>) {
        topHeaderLayout = holder.companionLayout().also { holderClasses[it] = holder }
    }

    fun setFooterHolderClass(holder: KClass<out BaseViewHolder<*>>) {
        footerLayout = holder.companionLayout().also { holderClasses[it] = holder }
    }

    fun setFooterListener(listener: AdapterClickListener) {
        footerListener = listener
    }

    fun getList(): MutableList<T> = list

    fun addTopHeader(item: T) {
        list.add(0, item)
        hasTopHeader = true
    }

    /** Adds a section, before the footer if there is one. */
    fun addToList(item: T) {
        // With a footer, the section goes at lastIndex, ahead of it: [header, A, footer] becomes
        // [header, A, B, footer].
        list.add(if (hasFooter) list.lastIndex else list.size, item)
    }

    fun addFooter(item: T) {
        list.add(item)
        hasFooter = true
    }

    fun clearAll() {
        list.clear()
        hasTopHeader = false
        hasFooter = false
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int = when {
        // Without a header holder class, the header row uses the section holder's layout.
        position == 0 && hasTopHeader -> topHeaderLayout ?: viewHolderLayout
        // In a one-item list with both flags set, row 0 is treated as the top header, because that
        // case is checked first.
        position == list.lastIndex && hasFooter -> footerLayout ?: viewHolderLayout
        else -> viewHolderLayout
    }

    /**
     * The view type is the layout id, so it is both the resource inflated and the key to the
     * holder class; only the footer's layout gets footerListener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        holderClasses[viewType]!!.createHolder(
            parent.inflateItem(viewType),
            if (viewType == footerLayout) footerListener else itemListener
        )

    /**
     * Holders that are not BaseViewHolder are left unbound.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BaseViewHolder<T>)?.bind(list[position], position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // recycle and onDestroy run each time a row is recycled, so the holder has to bind again
        // when it is reused.
        if (holder is BaseViewHolder<*>) {
            holder.recycle()
            holder.onDestroy()
        }
    }
}
