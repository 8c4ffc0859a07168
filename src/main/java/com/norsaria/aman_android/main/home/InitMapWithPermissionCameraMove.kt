/*
 * Runs as soon as the camera starts moving, whatever the reason code. It shows the logo, hides the
 * not-supported message, and removes the user marker. It also sets userMarker to null, so no stale
 * marker stays referenced until a new one is added.
 */
package com.norsaria.aman_android.main.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.norsaria.aman_android.R

internal class InitMapWithPermissionCameraMove(private val ready: InitMapWithPermissionReady): GoogleMap.OnCameraMoveStartedListener {
    override fun onCameraMoveStarted(reason: Int) {
        ready.fragment.requireView().findViewById<ImageView>(R.id.logo)?.visibility = View.VISIBLE
        ready.fragment.requireView().findViewById<TextView>(R.id.messageNotSupported)?.visibility = View.GONE
        ready.fragment.userMarker?.remove()
        ready.fragment.userMarker = null
    }
}
