/*
 * Hides the soft keyboard whenever the map is tapped, so tapping the map dismisses text input.
 */
package com.norsaria.aman_android.main.home

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.norsaria.aman_android.utils.hideKeyboard

internal class InitMapWithPermissionMapClick(private val ready: InitMapWithPermissionReady): GoogleMap.OnMapClickListener {
    override fun onMapClick(latLng: LatLng) {
        hideKeyboard(ready.fragment.activity)
    }
}
