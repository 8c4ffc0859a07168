/*
 * Driver id with latitude and longitude, all held as nullable strings.
 */
package com.norsaria.aman_android.api.socket

data class LocationFromProvider(
    val driver_id: String?,
    val lat: String?,
    val long:String?
)
