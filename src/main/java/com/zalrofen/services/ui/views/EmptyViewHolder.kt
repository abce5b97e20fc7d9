package com.zalrofen.services.ui.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Row of an empty list (or of a row that has nothing to bind). */
class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
