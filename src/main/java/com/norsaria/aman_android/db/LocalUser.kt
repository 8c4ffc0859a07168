/*
 * Describes the locally stored user row. The class carries the values, with a fresh random UUID id
 * and Arabic "ar" as the default lang, and its companion holds the table name, column names and
 * CREATE statement.
 */
package com.norsaria.aman_android.db

import java.util.UUID

class LocalUser(
    var id: String = UUID.randomUUID().toString(),
    var state: Boolean? = false,
    var latLocation: Double = 0.0,
    var longLocation: Double = 0.0,
    var token: String = "",
    var type: String = "",
    var options: String = "",
    var lang: String = "ar"
) {
    companion object {
        val TABLE_NAME = "user_table"
        val c_id = "id"
        val c_state = "state"
        val c_lat = "lat"
        val c_long = "long"
        val c_token = "c_token"
        val c_type = "c_type"
        val c_lang = "c_lang"
        val c_options = "c_options"

        /**
         * Every column is declared TEXT, even state, lat and long, which the class holds as
         * Boolean and Double; id is the primary key.
         */
        val CREATE_TABLE =
            "CREATE TABLE $TABLE_NAME($c_id TEXT PRIMARY KEY,$c_state TEXT,$c_lat TEXT,$c_long TEXT,$c_token TEXT,$c_type TEXT,$c_options TEXT,$c_lang TEXT)"
    }
}
