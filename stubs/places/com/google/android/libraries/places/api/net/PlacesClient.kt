// Stand-in for the Google Places client (com.google.android.libraries.places.api.net), written from
// the app's calls: autocomplete matches every word of the query against places.tsv (within the
// request's country), and place details look a place up by its id.
package com.google.android.libraries.places.api.net

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AddressComponents
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import java.util.Locale

class PlacesClient internal constructor() {

    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> {
        val words = request.query.orEmpty().lowercase().split(' ', ',').filter { it.isNotBlank() }
        val predictions = places.filter { row ->
            val text = (row.subList(NAME, COUNTRY) + iso3(row)).joinToString(" ").lowercase()
            words.isNotEmpty() && words.all { it in text } &&
                (request.country == null || request.country.equals(row[COUNTRY], true))
        }.take(5).map { row ->
            val parts = listOf(row[NAME], row[STREET], row[CITY], row[STATE], iso3(row)).filter { it.isNotEmpty() }
            AutocompletePrediction(row[ID], types(row), parts.first(), parts.drop(1).joinToString(", "))
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse(predictions))
    }

    /**
     * The request's place fields are ignored and every field is filled, where Places returns only
     * the fields that were asked for.
     */
    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> {
        val row = places.firstOrNull { it[ID] == request.placeId }
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.ERROR, "NOT_FOUND")))
        val number = row[STREET].substringBefore(' ', "").takeIf { it.all(Char::isDigit) }.orEmpty()
        // Each component gets a single type, where Places also adds "political" to the locality,
        // state and country components.
        val components = listOf(
            number to "street_number",
            row[STREET].removePrefix(number).trim() to "route",
            row[CITY] to "locality",
            row[STATE] to "administrative_area_level_1",
            row[ZIP] to "postal_code"
        ).filter { it.first.isNotEmpty() }.map { AddressComponent(it.first, it.first, listOf(it.second)) } +
            AddressComponent(Locale("", row[COUNTRY]).getDisplayCountry(Locale.US), row[COUNTRY], listOf("country"))
        val address = listOf(row[STREET], row[CITY], "${row[STATE]} ${row[ZIP]}".trim(), iso3(row))
            .filter { it.isNotEmpty() }.joinToString(", ")
        val place = Place(
            row[ID], row[NAME].ifEmpty { null }, address,
            LatLng(row[LAT].toDouble(), row[LNG].toDouble()), AddressComponents(components), types(row)
        )
        return Tasks.forResult(FetchPlaceResponse(place))
    }

    private fun types(row: List<String>) = row[TYPES].split(',').map { Place.Type.valueOf(it) }

    private fun iso3(row: List<String>) = Locale("", row[COUNTRY]).isO3Country

    private companion object {
        const val ID = 0
        const val TYPES = 1
        const val NAME = 2
        const val STREET = 3
        const val CITY = 4
        const val STATE = 5
        const val ZIP = 6
        const val COUNTRY = 7
        const val LAT = 8
        const val LNG = 9

        // id, types, name, street, city, state, zip, country (ISO 3166 alpha-2), latitude, longitude
        val places: List<List<String>> by lazy {
            PlacesClient::class.java.classLoader!!.getResourceAsStream("places.tsv")!!.bufferedReader()
                .readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
        }
    }
}
