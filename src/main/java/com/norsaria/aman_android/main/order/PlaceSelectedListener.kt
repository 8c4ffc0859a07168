/*
 * Handles a tap on an autocomplete suggestion by looking up the tapped place by id through the
 * Places GeoDataClient. When the lookup succeeds, it writes the place's coordinates and an address
 * line into activity.model as the current location. The address comes from a reverse Geocoder
 * lookup in the language LocaleManager returns, and falls back to the place's own address. The
 * keyboard is hidden once the model is updated.
 */
package com.norsaria.aman_android.main.order

import android.location.Geocoder
import android.view.View
import android.widget.AdapterView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.compat.GeoDataClient
import com.google.android.libraries.places.compat.PlaceBufferResponse
import com.google.android.libraries.places.compat.Places
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.PlaceAutocompleteAdapter
import com.norsaria.aman_android.utils.hideKeyboard
import java.util.Locale

class PlaceSelectedListener(
    private val activity: OrderActivity,
    private val mAdapter: PlaceAutocompleteAdapter
) : AdapterView.OnItemClickListener {

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {

        val item = mAdapter.getItem(i)
        val placeId: String? = item?.placeId
        val geoDataClient: GeoDataClient = Places.getGeoDataClient(activity, null)
        // A suggestion with no place id throws here, because the id is forced to be non-null.
        val placeResult = geoDataClient.getPlaceById(placeId!!)
        placeResult.addOnCompleteListener(object : OnCompleteListener<PlaceBufferResponse> {

            override fun onComplete(task: Task<PlaceBufferResponse>) {

                // A failed lookup (no network, for example) has no result to read.
                if (!task.isSuccessful) return
                val places = task.result
                // Only the first place in the buffer is read.
                val place = places?.get(0)
                activity.model.current_latitude = place?.latLng?.latitude?.toString()
                activity.model.current_longitude = place?.latLng?.longitude?.toString()

                val manager = LocaleManager(activity)
                val code = manager.getLanguage()

                // If no language code is stored, English is used.
                val geocoder = Geocoder(activity, Locale(code ?: "en"))

                // Missing coordinates fall back to 0.0, 0.0, and at most one address is requested.
                val addresses = geocoder.getFromLocation(place?.latLng?.latitude ?: 0.0, place?.latLng?.longitude ?: 0.0, 1)

                // With no address found for the point, the place's own address is kept.
                activity.model.current_address = addresses.firstOrNull()?.getAddressLine(0) ?: place?.address
                // The place buffer is released once read.
                places?.release()

                hideKeyboard(activity)
            }
        })
    }
}
