/*
 * Wraps a row view for a RecyclerView without adding fields or binding logic.
 */
package com.garrero.modules.locationSearchDialog

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LocationSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
