package com.norsaria.aman_android.utils

import android.app.Activity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.json.JSONException
import org.json.JSONObject

/**
 * Downloads a Directions reply off the main thread and draws its first route on the map, as
 * LocationUtil.shortestPathPolyline (the route drawn before is removed).
 */
class FetchUrl(private val activity: Activity, private val googleMap: GoogleMap) {

    fun execute(url: String) {
        Thread {
            val points = ArrayList<LatLng>()
            try {
                val legs = JSONObject(LocationUtil.downloadUrl(url))
                    .getJSONArray("routes").getJSONObject(0).getJSONArray("legs")
                for (i in 0 until legs.length()) {
                    val steps = legs.getJSONObject(i).getJSONArray("steps")
                    for (j in 0 until steps.length()) {
                        val step = steps.getJSONObject(j)
                        points.add(latLng(step.getJSONObject("start_location")))
                        points.add(latLng(step.getJSONObject("end_location")))
                    }
                }
            } catch (e: JSONException) {
                // No route (empty reply, ZERO_RESULTS, a refused key): nothing is drawn.
                return@Thread
            }
            activity.runOnUiThread {
                LocationUtil.shortestPathPolyline?.remove()
                LocationUtil.drawPath(activity, googleMap, points)
                LocationUtil.shortestPathPolyline = LocationUtil.pathPolyline
            }
        }.start()
    }

    private fun latLng(location: JSONObject) = LatLng(location.getDouble("lat"), location.getDouble("lng"))
}
