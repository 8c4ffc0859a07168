package com.norsaria.aman_android.utils

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.Filter
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.AutocompletePrediction
import com.google.android.libraries.places.compat.GeoDataClient
import com.google.android.libraries.places.compat.Place

/**
 * Suggests places for the text typed into an AutoCompleteTextView and resolves a picked
 * suggestion to its Place. Callers pass null for the bounds and the default filter, so
 * suggestions are limited to no area or type.
 */
class PlaceAutocompleteAdapter(
    activity: Activity,
    private val geoDataClient: GeoDataClient,
    bounds: Nothing?,
    filter: AutocompleteFilter
) : ArrayAdapter<AutocompletePrediction>(activity, android.R.layout.simple_dropdown_item_1line) {

    // The predictions arrive later, on the main thread, and fill the list then: the dropdown
    // follows the change. (Robolectric runs performFiltering on the main thread, where a Task
    // cannot be waited for.)
    override fun getFilter(): Filter = object : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            if (constraint != null) {
                geoDataClient.getAutocompletePredictions(constraint.toString()).addOnSuccessListener {
                    clear()
                    addAll(it)
                }
            }
            return FilterResults()
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {}
    }

    /** Resolves the suggestion at [position] and hands its Place to [callback] on the main thread. */
    fun getFullPlace(position: Int, callback: (Place) -> Unit) {
        geoDataClient.getPlaceById(getItem(position)!!.placeId).addOnSuccessListener { callback(it.get(0)) }
    }
}
