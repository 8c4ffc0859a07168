@file:JvmName("LocationUtilKt")

package com.norsaria.aman_android.utils

import android.app.Activity
import com.google.android.gms.maps.model.LatLng
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.basic.BaseApi

/**
 * The sensor part ends with "&", so the key from resources joins straight on.
 */
fun Activity.getUrl(origin: LatLng, dest: LatLng): String {
    // Origin of route
    val str_origin = "origin=" + origin.latitude + "," + origin.longitude
    // Destination of route
    val str_dest = "destination=" + dest.latitude + "," + dest.longitude
    val sensor = "sensor=false&"
    // API key
    var params = "key=" + resources.getString(R.string.googleApiKey)
    // Output format
    val output = "json"
    // Building the url to the web service
    return "${BaseApi.mapsUrl}maps/api/directions/$output?$str_origin&$str_dest&$sensor$params"
}
/**
 * Builds the same URL as getUrl, key included.
 */
fun Activity.getUrlNew(origin: LatLng, dest: LatLng): String {

    // Origin of route
    val str_origin = "origin=" + origin.latitude + "," + origin.longitude

    // Destination of route
    val str_dest = "destination=" + dest.latitude + "," + dest.longitude

    val sensor = "sensor=false&"

    // API key
    var params = "key=" + resources.getString(R.string.googleApiKey)

    // Output format
    val output = "json"

    // Building the url to the web service
    return "${BaseApi.mapsUrl}maps/api/directions/$output?$str_origin&$str_dest&$sensor$params"
}
