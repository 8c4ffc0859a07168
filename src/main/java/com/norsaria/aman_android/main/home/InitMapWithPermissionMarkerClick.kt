/*
 * Keeps at most one info window open. A click first hides the last opened window, and clicking
 * that same marker again leaves it closed. Any other marker opens its window and becomes
 * lastOpened. Returning true consumes the click, so the map skips its default marker handling.
 */
package com.norsaria.aman_android.main.home

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal class InitMapWithPermissionMarkerClick(private val ready: InitMapWithPermissionReady): GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        if(ready.fragment.lastOpened != null) {
            ready.fragment.lastOpened?.hideInfoWindow()
            if(ready.fragment.lastOpened?.equals(marker) == true) {
                ready.fragment.lastOpened = null
                return true
            }
        }
        marker.showInfoWindow()
        ready.fragment.lastOpened = marker
        return true
    }
}
