/*
 * Gets one location fix by listening to the network and GPS providers at once and passing the
 * first non-null fix to funResult. Whichever listener fires first stores the fix as JSON under the
 * "LatestLocation" preference. It then unregisters both listeners and calls funResult with the
 * coordinates. The two listeners share identical code and differ only in which provider feeds
 * them.
 */
package com.norsaria.aman_android

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.aman_android.utils.putPref

object CurrentLocation {

    private var latestLocation: LatLng? = null
    private var isFirst = false
    fun getLastKnownLocation(
        context: Context,
        updateMeAgain: Boolean = true,
        funResult: (LatLng) -> Unit
    ) {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Both listeners are declared up front so each body can unregister the other; by the time
        // either fires, both are assigned.
        var listenerNETWORK: LocationListener? = null
        var listenerGPS: LocationListener? = null
        listenerGPS = object : LocationListener {
            override fun onLocationChanged(location: Location?) {
                // Any throwable here, including one thrown by funResult, is caught and dropped, so
                // the caller sees no error.
                try {
                    location?.let {
                        putPref(
                            context,
                            "LatestLocation",
                            Gson().toJson(LatLng(it.latitude, it.longitude))
                        )
                        locationManager.removeUpdates(listenerGPS)
                        locationManager.removeUpdates(listenerNETWORK)
                        funResult(LatLng(it.latitude, it.longitude))

                    }
                } catch (ex: Throwable) {
                }
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String?) {}
            override fun onProviderDisabled(provider: String?) {}
        }

        listenerNETWORK = object : LocationListener {
            override fun onLocationChanged(location: Location?) {
                try {
                    location?.let {
                        putPref(
                            context,
                            "LatestLocation",
                            Gson().toJson(LatLng(it.latitude, it.longitude))
                        )
                        locationManager.removeUpdates(listenerGPS)
                        locationManager.removeUpdates(listenerNETWORK)
                        funResult(LatLng(it.latitude, it.longitude))

                    }
                } catch (ex: Throwable) {
                }
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String?) {}
            override fun onProviderDisabled(provider: String?) {}
        }
        // Asks for updates with a minimum interval of 500 ms and a minimum distance of 1 m.
        // Location permission must already be granted, or Android throws SecurityException to the
        // caller of getLastKnownLocation.
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER,
            500L,
            1F,
            listenerNETWORK
        )

        // The GPS listener is registered after the network one. With no Looper argument, callbacks
        // come on the calling thread's Looper, which must exist.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            500L,
            1F,
            listenerGPS
        )
    }
}
