/*
 * When the camera stops moving, saves the map centre as JSON under "CenteredLocation" in Hawk,
 * then asks the fragment to check the location service.
 */
package com.norsaria.aman_android.main.home

import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

internal class InitMapWithPermissionCameraIdle(private val ready: InitMapWithPermissionReady): GoogleMap.OnCameraIdleListener {
    override fun onCameraIdle() {
        Hawk.put("CenteredLocation", Gson().toJson(ready.fragment.mMap?.cameraPosition?.target))
        ready.fragment.checkLocationService()
    }
}
