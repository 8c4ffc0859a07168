/*
 * Describes one stored location sample, tied to an order and a provider by id strings. The
 * companion holds the table name, column names and CREATE statement built from them.
 */
package com.norsaria.aman_android.db

import java.util.UUID

class Locations(
    var id: String = UUID.randomUUID().toString(),
    var orderId: String? = null,
    var providerId: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var time: Long? = null,
    var isStarted: Boolean? = false
) {
    companion object {
        val TABLE_NAME = "locations_table"
        val c_id = "id"
        val c_orderId = "orderId"
        val c_providerId = "providerId"
        val c_latitude = "latitude"
        val c_longitude = "longitude"
        val c_time = "time"
        val c_isStarted = "isStarted"

        /**
         * All seven columns are TEXT, so latitude, longitude, time and isStarted are kept as text
         * in the table even though the class types them as Double, Long and Boolean.
         */
        val CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME($c_id TEXT PRIMARY KEY,$c_orderId TEXT,$c_providerId TEXT,$c_latitude TEXT,$c_longitude TEXT,$c_time TEXT,$c_isStarted TEXT)"
    }
}
