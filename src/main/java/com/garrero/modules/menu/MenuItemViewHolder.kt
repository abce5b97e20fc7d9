/*
 * Binds a MenuItemUI into a menu body row. It sets the title, the description with
 * RegexLibrary.noEmptyLines matches removed, the price formatted by convertToCurrency, and an
 * optional thumbnail loaded through Glide. The image container shows only when the item has a
 * cropped URL, and the request listener hides it again if the load fails. A click handler that
 * reports the position is attached only when a listener was supplied.
 */
package com.garrero.modules.menu

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garrero.R
import com.zalrofen.models.MenuItemUI
import com.zalrofen.services.extensions.convertToCurrency
import com.zalrofen.services.extensions.getCustomImageUrl
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.BaseViewHolder
import com.zalrofen.services.utils.RegexLibrary
import kotlinx.android.synthetic.main.item_menu_body.view.*

class MenuItemViewHolder(
    itemView: View,
    private val listener: AdapterClickListener? = null
) : BaseViewHolder<MenuItemUI>(itemView, listener) {

    companion object {
        @LayoutRes
        @JvmField
        val layoutId = R.layout.item_menu_body
    }

    override fun bind(item: MenuItemUI, position: Int) {
        itemView.imb_title.text = item.name
        itemView.imb_body.text = item.description
            .replace(RegexLibrary.noEmptyLines, "")
        // Visibility is decided from the raw description. A description that becomes empty after
        // the replacement still leaves the body view visible, with no text.
        itemView.imb_body.isVisible = item.description.isNotEmpty()
        itemView.imb_price.text = item.price.convertToCurrency()

        // Container visibility is set in both branches because recycled holders carry the previous
        // item's state.
        item.image?.croppedUrl?.let {
            itemView.imb_image_container.isVisible = true

            // The same dimension is used for width and height, so a square image is requested. The
            // quality value is a resource integer passed straight to getCustomImageUrl.
            val size = itemView.resources.getDimensionPixelSize(R.dimen.menu_thumbnail_image_size)
            val quality = itemView.resources.getInteger(R.integer.menu_thumbnail_image_quality)
            val url = it.getCustomImageUrl(size, size, quality)

            Glide.with(itemView)
                .load(url)
                .placeholder(R.color.skeleton_background)
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transition(DrawableTransitionOptions.withCrossFade())
                .addListener(object :
                    RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Hiding the container removes the placeholder area for a broken image.
                        // Returning false lets Glide carry on with its normal failure handling.
                        itemView.imb_image_container.isVisible = false
                        return false
                    }

                    // Returning false lets Glide put the drawable into imb_image with the
                    // cross-fade.
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean = false

                })
                .into(itemView.imb_image)
        } ?: run {
            itemView.imb_image_container.isVisible = false
        }

        // The listener is fixed for the life of the holder, so a null listener means this row
        // never gets a click handler. Otherwise the handler is replaced on each bind, so the
        // reported position matches the latest bind.
        listener?.let {
            itemView.setOnSafeClickListener {
                listener.onClick(itemView, position)
            }
        }
    }
}
