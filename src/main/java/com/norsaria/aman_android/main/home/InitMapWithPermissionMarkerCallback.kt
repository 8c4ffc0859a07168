/*
 * Receives the user-marker bitmap and places it at the current camera centre. It returns early
 * while the map or its camera target is null. Otherwise it removes any earlier user marker and
 * adds a new one from the bitmap passed through Bitmap.createBitmap. It then makes the logo
 * invisible, so the marker replaces it.
 */
package com.norsaria.aman_android.main.home

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.aman_android.R

internal class InitMapWithPermissionMarkerCallback(private val ready: InitMapWithPermissionReady): (Bitmap) -> Unit {
    override fun invoke(it: Bitmap) {
        if(ready.fragment.mMap?.cameraPosition?.target == null) {
            return
        }
        ready.fragment.userMarker?.remove()
        ready.fragment.userMarker = null
        ready.fragment.userMarker = ready.fragment.mMap?.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(it))).position(ready.fragment.mMap?.cameraPosition?.target!!))
        ready.fragment.requireView().findViewById<ImageView>(R.id.logo)?.visibility = View.INVISIBLE
    }
}
