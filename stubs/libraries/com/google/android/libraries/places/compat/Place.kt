// Stands in for the Google Places compat library's data classes (Place, PlaceBufferResponse,
// AutocompletePrediction, AutocompleteFilter), which cannot be had here.
package com.google.android.libraries.places.compat

import com.google.android.gms.maps.model.LatLng

class Place(val id: String, val address: String?, val latLng: LatLng?)

class PlaceBufferResponse(private val places: List<Place>) {
    fun get(i: Int): Place = places[i]

    // The real buffer frees its data here; this one holds plain objects.
    fun release() {}
}

class AutocompletePrediction(@get:JvmName("placeId") val placeId: String, private val fullText: String) {
    // Callers use both the property and the getter form.
    fun getPlaceId(): String = placeId

    // The text a suggestion row shows and the text field takes when it is picked.
    override fun toString() = fullText
}

class AutocompleteFilter private constructor() {
    class Builder {
        fun build() = AutocompleteFilter()
    }
}
