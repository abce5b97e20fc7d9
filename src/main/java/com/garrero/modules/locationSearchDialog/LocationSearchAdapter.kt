/*
 * Feeds a RecyclerView in a location search dialog with one mixed list of the current location,
 * saved addresses and Places autocomplete predictions. When set, the current location stays at the
 * top, and saved addresses fill the list only while there are no search results. Setting
 * currentLocation or savedLocations rebuilds the list in place, while updateList swaps in new
 * results. Each item's class and flags pick a layout resource id that serves as its view type,
 * which onCreateViewHolder maps back to a holder and onBindViewHolder fills.
 */
package com.garrero.modules.locationSearchDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garrero.R
import com.zalrofen.models.Address
import com.zalrofen.models.SearchLocation
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.listeners.AdapterClickListener
import com.zalrofen.services.ui.views.EmptyViewHolder
import com.google.android.libraries.places.api.model.AutocompletePrediction

import kotlinx.android.synthetic.main.item_search_location_current.view.*
import kotlinx.android.synthetic.main.item_search_location_default.view.*
import kotlinx.android.synthetic.main.item_search_location_saved.view.*

import timber.log.Timber

class LocationSearchAdapter(
	context: Context,
	var listener: AdapterClickListener? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Holds SearchLocation, Address and AutocompletePrediction items in display order; both update
	 * methods change it in place and then redraw the whole list.
	 */
	var resultList = arrayListOf<Any>()
	private var emptyLayout: Int? = null

	/**
	 * Only predictions get an id from their placeId; every other item reports 0.
	 */
	override fun getItemId(position: Int): Long {
		val itemEntity = resultList[position]
		return run {
			if (itemEntity !is SearchLocation && itemEntity is AutocompletePrediction) {
				return@run itemEntity.placeId.toLong()
			} else 0
		}
	}

	var currentLocation: SearchLocation? = null
		set(value) {
			field = value
			// Rebuilding on each assignment keeps the top row in step; assigning null drops the
			// previous current-location row.
			updateListWithCurrentAndSavedLocations()
		}

	var savedLocations: List<Address>? = null
		set(value) {
			field = value
			updateListWithCurrentAndSavedLocations()
		}

	/**
	 * With current location C and saved [A1, A2], an empty newList yields [C, A1, A2], while [P1]
	 * yields [C, P1].
	 */
	fun updateList(newList: List<Any>) {
		resultList.clear()
		currentLocation?.let { resultList.add(it) }
		if (newList.isEmpty()) {
			savedLocations?.let { resultList.addAll(it) }
		} else {
			resultList.addAll(newList)
		}
		notifyDataSetChanged()
	}

	fun updateListWithCurrentAndSavedLocations() {
		// the last current location and saved addresses give way to the new ones; search results stay
		resultList.removeAll { it is Address || (it as? SearchLocation)?.isCurrentLocation == true }
		// What survives the removal are search results, so only the current location is put back
		// in front and saved addresses stay out; on an empty list saved addresses go in first so
		// that the current location then takes index 0.
		if (resultList.isNotEmpty()) {
			when (val firstItem = resultList.firstOrNull()) {
				is SearchLocation ->
					if (!firstItem.isCurrentLocation) {
						currentLocation?.let { resultList.add(0, it) }
					}
				is Address ->
					currentLocation?.let { resultList.add(0, it) }
				else -> {
					currentLocation?.let { resultList.add(0, it) }
				}
			}
		} else {
			savedLocations?.let { resultList.addAll(it) }
			currentLocation?.let { resultList.add(0, it) }
		}
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(
		parent: ViewGroup,
		viewType: Int
	): RecyclerView.ViewHolder {
		return when (viewType) {
			// A when branch may be any expression, so this one matches the custom empty layout if
			// set, else the default one.
			emptyLayout ?: R.layout.item_empty_view -> EmptyViewHolder(
				LayoutInflater.from(parent.context).inflate(
					emptyLayout ?: R.layout.item_empty_view,
					parent,
					false
				)
			)
			R.layout.item_search_location_current -> LocationSearchViewHolder(
				LayoutInflater.from(parent.context).inflate(
					R.layout.item_search_location_current,
					parent,
					false
				)
			)
			R.layout.item_search_location_saved -> LocationSearchViewHolder(
				LayoutInflater.from(parent.context).inflate(
					R.layout.item_search_location_saved,
					parent,
					false
				)
			)
			R.layout.item_search_location_default -> LocationSearchViewHolder(
				LayoutInflater.from(parent.context).inflate(
					R.layout.item_search_location_default,
					parent,
					false
				)
			)
			else -> EmptyViewHolder(
				LayoutInflater.from(parent.context).inflate(
					R.layout.item_empty_view,
					parent,
					false
				)
			)
		}
	}

	override fun getItemCount(): Int = resultList.size

	/**
	 * Layout resource ids double as view types; for a SearchLocation the current flag is checked
	 * before the saved flag.
	 */
	override fun getItemViewType(position: Int): Int = run {
		if (resultList.isEmpty()) {
			return@run emptyLayout ?: R.layout.item_empty_view
		} else {
			when (val itemEntity = resultList[position]) {
				is SearchLocation -> {
					if (itemEntity.isCurrentLocation)
						R.layout.item_search_location_current
					else if (itemEntity.isSaved)
						R.layout.item_search_location_saved
					else R.layout.item_search_location_default
				}
				is Address -> {
					R.layout.item_search_location_saved
				}
				else -> R.layout.item_search_location_default
			}
		}
	}

	override fun onBindViewHolder(
		holder: RecyclerView.ViewHolder,
		position: Int
	) {
		try {
			val itemEntity = resultList[position]
			// Each branch binds only when the item has the class that branch expects.
			when (getItemViewType(position)) {
				R.layout.item_search_location_current -> {
					if (itemEntity is SearchLocation) {
						holder.itemView.islc_body.text = itemEntity.secondLine

						holder.itemView?.setOnSafeClickListener {
							// The position is captured at bind time, so the listener gets the
							// index the row had when last bound.
							listener?.onClick(holder.itemView, position)
						}
					}
				}
				R.layout.item_search_location_default -> {
					if (itemEntity is AutocompletePrediction) {
						holder.itemView.isld_title.text = itemEntity.getPrimaryText(null)
						holder.itemView.isld_body.text = itemEntity.getSecondaryText(null)
						holder.itemView?.setOnSafeClickListener {
							listener?.onClick(holder.itemView, position)
						}
					}
				}
				R.layout.item_search_location_saved -> {
					if (itemEntity is Address) {
						holder.itemView.isls_body.text =
							itemEntity.street1Street2
						holder.itemView?.setOnSafeClickListener {
							listener?.onClick(holder.itemView, position)
						}
					}
				}
			}
		} catch (e: NullPointerException) {
			// A null pointer during binding is logged, and the row keeps whatever it showed
			// before.
			Timber.e(e)
		}
	}
}
