/*
 * Handles location fixes from the map, but acts only while the fragment's firstCurrentLocation
 * flag is set. That first fix becomes userLocation and is saved as JSON in Hawk and in two
 * preferences. It also empties the car marker and car lists on the UI thread. The flag is then
 * cleared and enabledLocation is called. The fix is stored with the user id through
 * DatabaseHelper, and the network receiver is registered for connectivity broadcasts, with any
 * failure there dropped.
 */
package com.norsaria.aman_android.main.home

import android.content.IntentFilter
import android.location.Location
import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.utils.putPref
import com.orhanobut.hawk.Hawk
import com.google.android.gms.maps.model.LatLng

internal class InitMapWithPermissionLocation(private val ready: InitMapWithPermissionReady): GoogleMap.OnMyLocationChangeListener {
    override fun onMyLocationChange(location: Location) {
        if(ready.fragment.firstCurrentLocation) {
            ready.fragment.userLocation = LatLng(location.latitude, location.longitude)
            Hawk.put("CurrentLocation", Gson().toJson(ready.fragment.userLocation))
            putPref(ready.fragment.activity, "Location", Gson().toJson(ready.fragment.userLocation))
            putPref(ready.fragment.activity, "LatestLocation", Gson().toJson(ready.fragment.userLocation))
            ready.fragment.activity?.runOnUiThread {
                for(marker in ready.fragment.carMarkers) {
                    marker?.remove()
                }
                ready.fragment.carMarkers.clear()
                ready.fragment.cars.clear()
            }
            // The flag is cleared before the later steps, so repeated fixes skip this whole block;
            // the UI-thread clearing above is only queued and may run after this line.
            ready.fragment.firstCurrentLocation = false
            ready.fragment.enabledLocation()
            val dp = DatabaseHelper(ready.fragment.activity)
            dp.addChangeUserLocation(ready.fragment.user?.user_id, location.latitude, location.longitude)
            try {
                val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                ready.fragment.requireActivity().registerReceiver(ready.fragment.mNetworkStateReceiver, intentFilter)
            } catch(ex: Throwable) { }
        }
    }
}
