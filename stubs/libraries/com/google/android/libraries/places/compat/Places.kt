// Stands in for the Google Places compat library (package com.google.android.libraries.places.compat),
// which cannot be had here: place suggestions and lookups come from android.location.Geocoder.
package com.google.android.libraries.places.compat

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executors

object Places {
    // Callers pass null for the options.
    fun getGeoDataClient(context: Context, options: Nothing?): GeoDataClient = GeoDataClient(context)
}

class GeoDataClient(context: Context) {

    private val geocoder = Geocoder(context)

    /** Places whose address matches [query]. Each id carries the place itself, see [getPlaceById]. */
    @Suppress("DEPRECATION")
    fun getAutocompletePredictions(query: String): Task<List<AutocompletePrediction>> =
        Tasks.call(executor) {
            geocoder.getFromLocationName(query, 5).orEmpty().map {
                val address = it.getAddressLine(0).orEmpty()
                AutocompletePrediction("${it.latitude},${it.longitude},$address", address)
            }
        }

    /** Reads the place back from an id made by [getAutocompletePredictions]: "lat,lng,address". */
    fun getPlaceById(id: String): Task<PlaceBufferResponse> {
        val (lat, lng, address) = id.split(",", limit = 3)
        return Tasks.forResult(PlaceBufferResponse(listOf(Place(id, address, LatLng(lat.toDouble(), lng.toDouble())))))
    }

    private companion object {
        // One at a time, so the answers come back in the order they were asked for.
        val executor = Executors.newSingleThreadExecutor()
    }
}
