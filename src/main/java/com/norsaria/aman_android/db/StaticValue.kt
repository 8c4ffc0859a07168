/*
 * Describes one row of a SQLite table: a text id, which defaults to a random UUID, and a nullable
 * boolean state, which the table stores as TEXT.
 */
package com.norsaria.aman_android.db

import java.util.UUID

class StaticValue(var id: String = UUID.randomUUID().toString(), var state: Boolean? = false) {
    companion object {
        val TABLE_NAME = "static_table"
        val c_id = "id"
        val c_state = "state"
        val CREATE_TABLE = "CREATE TABLE ${TABLE_NAME}" + "(" + c_id + " TEXT PRIMARY KEY," + c_state + " TEXT)"
    }
}
