/*
 * Collects location helpers: checking whether the GPS or network provider is on, asking Play
 * services to show the enable-location dialog, measuring straight-line distance, building
 * Directions request URLs, fetching a URL body as text, drawing a polyline on a map, and reverse
 * geocoding a point to a country name or an address line. check only reports provider state
 * through its two callbacks, and displayLocationSettingsRequest is the separate step that prompts
 * the user. The two polyline fields are the object's only shared mutable state, and drawPath
 * writes pathPolyline. downloadUrl does blocking network I/O, so Android requires it to run off
 * the main thread.
 */
package com.norsaria.aman_android.utils

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.util.Log
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object LocationUtil {
    /**
     * Default request code for startResolutionForResult, so the activity's onActivityResult
     * receives 200 when the settings dialog closes.
     */
    const val LocationCode = 200
    const val MapZoom = 15f
    const val MaxMapZoom = 21f
    const val MinMapZoom = 12f
    /**
     * Holds the polyline most recently added by drawPath; each call replaces the reference.
     */
    var pathPolyline: Polyline? = null
    var shortestPathPolyline: Polyline? = null

    // check the location services
    fun check(context: Activity, succeeded: () -> Unit, canceled: () -> Unit) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false
        // A provider whose state query throws is treated as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }
        // canceled runs only when both providers are off; one enabled provider is enough, e.g. GPS
        // off with network on calls succeeded.
        if (!gps_enabled && !network_enabled) {
            canceled.invoke()
        } else {
            succeeded.invoke()
        }
    }


    //Displays Settings dialog
    fun displayLocationSettingsRequest(activity: Activity, locationCode: Int = LocationCode) {
        // A new client is built on each call and disconnected inside the result callback, so none
        // outlives one request.
        val googleApiClient = GoogleApiClient.Builder(activity)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Asks for updates every 10000 ms and accepts them as fast as 10000 / 2 = 5000 ms; these
        // values only shape which settings the check demands.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (10000 / 2).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        val result =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient!!, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                googleApiClient.disconnect()
                val status = result.status
                // Only RESOLUTION_REQUIRED opens the system dialog, and its outcome returns to the
                // activity under locationCode; SUCCESS and SETTINGS_CHANGE_UNAVAILABLE just log,
                // and other codes do nothing.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        Log.i("ContentValues", "All location settings are satisfied.")
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i(
                            "ContentValues",
                            "Location settings are not satisfied. Show the user a dialog to upgrade location settings "
                        )
                        try {
                            status.startResolutionForResult(activity, locationCode)
                        } catch (e: IntentSender.SendIntentException) {
                            Log.i("ContentValues", "PendingIntent unable to execute request.")
                        }
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(
                        "ContentValues",
                        "Location settings are inadequate, and cannot be fixed here. Dialog not created."
                    )
                }
            }
        })

    }


    /**
     * Builds a Directions JSON URL with origin and destination as "lat,lng" pairs, e.g.
     * origin=30.0,31.2&destination=30.1,31.3.
     */
    private fun prepareUrl(from: LatLng, to: LatLng): String {
        return "https://maps.googleapis.com/maps/api/directions/json?origin=${from.latitude},${from.longitude}" +
                "&destination=${to.latitude},${to.longitude}" +
                "&key=YOUR_DIRECTIONS_API_KEY&mode=d"
    }

    fun calcDistanceKm(first: LatLng, second: LatLng): Double {
        // Any coordinate exactly 0.0 short-circuits to 0.0, e.g. (0.0, 31.2) to any point gives
        // 0.0 km.
        if (first.latitude == 0.0 || first.longitude == 0.0 || second.latitude == 0.0 || second.longitude == 0.0)
            return 0.0
        val start = Location("")
        start.latitude = first.latitude
        start.longitude = first.longitude

        val end = Location("")
        end.latitude = second.latitude
        end.longitude = second.longitude
        // distanceTo returns meters as a Float, and dividing by 1000 converts to kilometers, e.g.
        // 1500 m gives 1.5.
        val distance = start.distanceTo(end)
        return Math.abs(distance / 1000.0)
    }


    /**
     * Member extension inside the object, so it is callable only with LocationUtil in scope. It
     * adds no key and ends with "&", e.g.
     * .../json?origin=1.0,2.0&destination=3.0,4.0&sensor=false&.
     */
    fun Activity.getUrl(origin: LatLng, dest: LatLng): String {

        // Origin of route
        val str_origin = "origin=" + origin.latitude + "," + origin.longitude

        // Destination of route
        val str_dest = "destination=" + dest.latitude + "," + dest.longitude

        val sensor = "sensor=false&"

        // Output format
        val output = "json"

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/$output?$str_origin&$str_dest&$sensor"
    }


    /**
     * Returns the response body as text. On any exception it logs and returns the empty string, so
     * a failure looks the same as an empty reply. Only the close calls in finally can still throw
     * the declared IOException.
     */
    @Throws(IOException::class)
    fun downloadUrl(strUrl: String): String {

        var data = ""
        var iStream: InputStream? = null
        var urlConnection: HttpURLConnection? = null

        try {
            /**
             * Creating the URL
             */
            val url = URL(strUrl)

            // Creating an http connection to communicate with url
            urlConnection = url.openConnection() as HttpURLConnection

            // Establishing http connection
            urlConnection.connect()

            // Reading data from url
            iStream = urlConnection.getInputStream()

            val reader = BufferedReader(InputStreamReader(iStream!!))


            val reply = StringBuffer()


            // Lines are appended with no separator, so line breaks in the body are dropped.
            var line = reader.readLine()
            while (line != null)
            {
                // Append the received data to string buffer
                reply.append(line);
                line = reader.readLine()

            }

            data = reply.toString()
            Log.d("downloadUrl", data)
            reader.close()

        } catch (e: Exception) {
            Log.d("Exception", e.toString())
        } finally {
            // Runs on both the success and the failure path, so the stream and connection are
            // released either way.
            iStream?.close()
            urlConnection?.disconnect()
        }
        return data
    }


    fun drawPath(activity: Activity, mMap: GoogleMap, points: List<LatLng>) {

        val polylineOptions = PolylineOptions()
        polylineOptions.addAll(points)
        // Width is in screen pixels.
        polylineOptions.width(10f)

        pathPolyline = mMap.addPolyline(polylineOptions)

    }


    fun getCountryName(mContext: Context, latLong: LatLng?): String? {
        // Null is returned here for a null point, and below when the geocoder finds nothing or
        // throws IOException.
        latLong ?: return null
        var countryName: String? = ""
        // Locale.US makes the country name come back in English whatever the device language is.
        val geocoder = Geocoder(mContext, Locale.US)
        var addresses: MutableList<Address> = ArrayList()
        try {
            // Blocking lookup for at most one result; only the first address is read.
            addresses = geocoder.getFromLocation(
                latLong.latitude,
                latLong.longitude,
                1
            )
            if (addresses != null && addresses!!.isNotEmpty()) {
                countryName = addresses!!.get(0).getCountryName()
                return countryName
            }
            return null
        } catch (e: IOException) {
            return null
        }
    }

    fun getAddress(mContext: Context, latLong: LatLng?): String? {
        latLong ?: return null
        var location: String? = ""
        // Address text uses the language from LocaleManager and falls back to "en" when that is
        // null.
        var localeLang = LocaleManager(mContext).getLanguage()
        if (localeLang == null)
            localeLang = "en"
        val geocoder = Geocoder(mContext, Locale(localeLang))
        var addresses: MutableList<Address> = ArrayList()
        try {
            addresses = geocoder.getFromLocation(
                latLong.latitude,
                latLong.longitude,
                1
            )
            if (addresses != null && addresses!!.isNotEmpty()) {
                location = addresses!!.get(0).getAddressLine(0)
                return location
            }
            return null
        } catch (e: IOException) {
            return null
        }
    }


}
