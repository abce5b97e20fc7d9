// Stand-in for the Google Places models (com.google.android.libraries.places.api.model),
// written from the app's calls: a place and its autocomplete prediction, as read from places.tsv.
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.style.CharacterStyle
import com.google.android.gms.maps.model.LatLng

class Place(
    val id: String,
    val name: String?,
    val address: String,
    val latLng: LatLng,
    val addressComponents: AddressComponents,
    val types: List<Type>
) {
    enum class Type { ESTABLISHMENT, GEOCODE, LOCALITY, NEIGHBORHOOD, PREMISE, STREET_ADDRESS }

    enum class Field { ID, NAME, ADDRESS, LAT_LNG, ADDRESS_COMPONENTS, TYPES }
}

class AddressComponent(val name: String, val shortName: String?, val types: List<String>)

class AddressComponents(private val components: List<AddressComponent>) {
    fun asList(): List<AddressComponent> = components
}

class AutocompletePrediction(
    val placeId: String,
    val placeTypes: List<Place.Type>,
    private val primaryText: String,
    private val secondaryText: String
) {
    /**
     * The matchStyle argument is ignored, so the text is never styled, unlike the Places SDK,
     * which applies the style to the parts matching the query.
     */
    fun getPrimaryText(matchStyle: CharacterStyle?) = SpannableString(primaryText)

    fun getSecondaryText(matchStyle: CharacterStyle?) = SpannableString(secondaryText)
}
