/*
 * Configures the map once it is ready. It hides the toolbar, compass and my-location button but
 * keeps my-location tracking on. It clamps zoom to the LocationUtil limits, stores the map on the
 * fragment, and starts building the user marker from the user's image, or an empty string when
 * there is none. Without a known userLocation, it clicks the current-location view. Otherwise it
 * animates to that position and shows its address as the title. Camera, click and marker listeners
 * are then attached, each given this object to reach the fragment.
 */
package com.norsaria.aman_android.main.home

import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.norsaria.aman_android.R
import com.norsaria.aman_android.utils.LocationUtil
import com.norsaria.aman_android.utils.createCustomMarker

internal class InitMapWithPermissionReady(val fragment: MainFragment): OnMapReadyCallback  {
    override fun onMapReady(map: GoogleMap) {
        map.uiSettings.isMapToolbarEnabled = false
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isMyLocationButtonEnabled = false
        // Enabling my-location requires location permission to have been granted beforehand; the
        // map throws a SecurityException otherwise.
        map.isMyLocationEnabled = true
        map.setMaxZoomPreference(LocationUtil.MaxMapZoom)
        map.setMinZoomPreference(LocationUtil.MinMapZoom)
        map.mapType = GoogleMap.MAP_TYPE_NORMAL
        fragment.mMap = map
        fragment.mMap?.setOnMyLocationChangeListener(InitMapWithPermissionLocation(this))
        createCustomMarker(fragment.activity, fragment.user?.image ?: "", InitMapWithPermissionMarkerCallback(this))
        if(fragment.userLocation == null) {
            fragment.requireView().findViewById<ImageView>(R.id.currentLocation)?.performClick()
        }
        else {
            fragment.mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(fragment.userLocation, LocationUtil.MapZoom))
            fragment.requireView().findViewById<TextView>(R.id.title)?.text = LocationUtil.getAddress(fragment.activity, fragment.userLocation)
        }
        fragment.mMap?.setOnCameraIdleListener(InitMapWithPermissionCameraIdle(this))
        fragment.mMap?.setOnMapClickListener(InitMapWithPermissionMapClick(this))
        fragment.mMap?.setOnCameraMoveStartedListener(InitMapWithPermissionCameraMove(this))
        fragment.mMap?.setOnMarkerClickListener(InitMapWithPermissionMarkerClick(this))
    }
}
