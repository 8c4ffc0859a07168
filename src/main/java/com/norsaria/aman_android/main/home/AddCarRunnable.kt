package com.norsaria.aman_android.main.home

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.aman_android.utils.createCarMarker

/**
 * Adds a car marker at finalPosition, centred on the point by anchor(0.5, 0.5). If mMap is null,
 * null is added to carMarkers.
 */
class AddCarRunnable(val fragment: MainFragment,val finalPosition: LatLng): Runnable {
    override fun run() {
        fragment.activity.createCarMarker { bitmap ->
            fragment.carMarkers.add(
                fragment.mMap?.addMarker(
                    MarkerOptions().icon(
                        BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createBitmap(
                                bitmap
                            )
                        )
                    )
                        .position(finalPosition).anchor(0.5f, 0.5f))
            )
        }
    }
}
