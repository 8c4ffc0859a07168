/*
 * Describes one stored order row with its customer, distance and start state. The companion
 * supplies the table name, column names and the CREATE statement.
 */
package com.norsaria.aman_android.db

import java.util.UUID

class Orders(
    var id: String = UUID.randomUUID().toString(),
    var orderId: String? = null,
    var customerId: String? = null,
    var isOpened: Boolean? = false,
    var km: Double? = 0.0,
    var startTime: String? = null,
    var isStarted: Boolean? = false
) {
    companion object {
        val TABLE_NAME = "orders_table"
        val c_id = "id"
        val c_orderId = "orderId"
        val c_customerId = "customerId"
        val c_isOpened = "isOpened"
        val c_km = "km"
        val c_startTime = "startTime"
        val c_isStarted = "isStarted"

        /**
         * Every column is TEXT; km defaults to 0.0 and both flags to false, while id is the
         * primary key, so each new instance's random UUID keys its row.
         */
        val CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME($c_id TEXT PRIMARY KEY,$c_orderId TEXT,$c_customerId TEXT,$c_isOpened TEXT,$c_km TEXT,$c_startTime TEXT,$c_isStarted TEXT)"
    }
}
