package com.norsaria.aman_android.main.home

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal class InitMapWithPermissionMarkerClick(private val ready: InitMapWithPermissionReady): GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        if(ready.fragment.lastOpenned != null) {
            ready.fragment.lastOpenned?.hideInfoWindow()
            // A second tap on the open marker closes it. Returning true skips the map's default
            // tap handling.
            if(ready.fragment.lastOpenned?.equals(marker) == true) {
                ready.fragment.lastOpenned = null
                return true
            }
        }
        marker.showInfoWindow()
        ready.fragment.lastOpenned = marker
        return true
    }
}
