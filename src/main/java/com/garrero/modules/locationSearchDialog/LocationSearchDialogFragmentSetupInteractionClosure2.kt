/*
 * Consumer that turns each search text into a Places autocomplete request and pushes the filtered
 * predictions into the fragment's adapter. The request may be limited to one country, based on the
 * company address held in MemoryStorage. Results arrive through the task's success listener, where
 * the filter depends on which parent dialog opened the fragment. On failure the error is only
 * logged.
 */
package com.garrero.modules.locationSearchDialog

import com.garrero.R
import com.garrero.modules.navBarMenu.savedAddresses.SavedAddressesDialogFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest

import io.reactivex.functions.Consumer

import timber.log.Timber

internal class LocationSearchDialogFragmentSetupInteractionClosure2(private val fragment: LocationSearchDialogFragment) : Consumer<CharSequence> {

    /**
     * A null query still sends a request, because toString on a null reference gives the text
     * "null".
     */
    override fun accept(query: CharSequence?) {
        this.fragment.placesClient.findAutocompletePredictions(FindAutocompletePredictionsRequest.builder().apply {
            // Only the codes "USA" and "CAN" set a country filter. A null country or any other
            // code leaves the request unrestricted.
            val country = MemoryStorage.company?.address?.country
            country?.let {
                when (it) {
                    "USA" -> {
                        setCountry(this@LocationSearchDialogFragmentSetupInteractionClosure2.fragment.getString(R.string.country_usa))
                    }
                    "CAN" -> {
                        setCountry(this@LocationSearchDialogFragmentSetupInteractionClosure2.fragment.getString(R.string.country_ca))
                    }
                }
            }
        }
            .setQuery(query.toString())
            .build())
            .addOnSuccessListener { result ->
                fragment.adapter.updateList(result.autocompletePredictions.filter { prediction ->
                    when(fragment.parentName) {
                        // When opened from saved addresses or order options, a prediction is kept
                        // only if it is an establishment or geocode and is neither a locality nor
                        // a neighborhood. For example, a city name tagged LOCALITY and GEOCODE is
                        // dropped.
                        SavedAddressesDialogFragment::class.java.simpleName -> {
                            (prediction.placeTypes.contains(Place.Type.ESTABLISHMENT) || prediction.placeTypes.contains(Place.Type.GEOCODE))
                                    && prediction.placeTypes.contains(Place.Type.LOCALITY).not()
                                    && prediction.placeTypes.contains(Place.Type.NEIGHBORHOOD).not()
                        }
                        OrderOptionDialogFragment::class.java.simpleName -> {
                            (prediction.placeTypes.contains(Place.Type.ESTABLISHMENT) || prediction.placeTypes.contains(Place.Type.GEOCODE))
                                    && prediction.placeTypes.contains(Place.Type.LOCALITY).not()
                                    && prediction.placeTypes.contains(Place.Type.NEIGHBORHOOD).not()
                        }
                        else -> {
                            // For any other parent, the rule is looser: a prediction with any one
                            // of these four types is kept, with no exclusions.
                            prediction.placeTypes.contains(Place.Type.ESTABLISHMENT)
                                    || prediction.placeTypes.contains(Place.Type.PREMISE)
                                    || prediction.placeTypes.contains(Place.Type.STREET_ADDRESS)
                                    || prediction.placeTypes.contains(Place.Type.GEOCODE)
                        }
                    }
                })
            }
            .addOnFailureListener { error ->
                Timber.e(error)
            }
    }
}
