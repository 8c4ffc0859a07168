package com.norsaria.aman_android.main.order

import android.location.Geocoder
import android.view.View
import android.widget.AdapterView
import com.google.android.libraries.places.compat.Places
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.PlaceAutocompleteAdapter
import com.norsaria.aman_android.utils.hideKeyboard
import java.util.Locale

internal class PlaceItemClickListener(private val activity: OrderActivity,
                                      private val adapter: PlaceAutocompleteAdapter) : AdapterView.OnItemClickListener
{
	override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int,
	                         id: Long)
	{
		
		/*
			Retrieve the place ID of the selected item from the Adapter.
			The adapter stores each Place suggestion in a AutocompletePrediction from which we
			read the place ID.
		*/
		val item = adapter.getItem(position)
		// placeId is null when the adapter has no item at this position; the !! below then throws
		// a NullPointerException.
		val placeID = item?.placeId
		
		/*
			Issue a request to the Places Geo Data Client to retrieve a Place object with
			additional details about the place.
		*/
		val placeResult = Places.getGeoDataClient(activity, null).getPlaceById(placeID!!)
		placeResult.addOnCompleteListener { task ->
			// A failed lookup (no network, for example) has no result to read.
			if (!task.isSuccessful) return@addOnCompleteListener
			val place = task.result?.get(0)
			
			// Coordinates are stored as decimal strings, or null when the place or its latLng is
			// missing.
			activity.model.destination_latitude = place?.latLng?.latitude?.toString()
			activity.model.destination_longitude = place?.latLng?.longitude?.toString()
			
			// Getting the address.
			val language = LocaleManager(activity).language
			// Falls back to English when no language is saved.
			val geocoder = Geocoder(activity, Locale(language ?: "en"))
			// A place without coordinates is looked up at 0.0, 0.0. Only one result is requested.
			val addresses = geocoder.getFromLocation(place?.latLng?.latitude ?: 0.0,
					place?.latLng?.longitude ?: 0.0, 1)
			
			// With no address found for the point, the place's own address is kept.
			activity.model.destination_address = addresses.firstOrNull()?.getAddressLine(0) ?: place?.address
			// The place buffer is released once read.
			task.result?.release()
			
			// Runs only after the destination fields are filled in.
			activity.deleteChoose()
			
			// Hide keyboard.
			hideKeyboard(activity)
		}
	}
}
