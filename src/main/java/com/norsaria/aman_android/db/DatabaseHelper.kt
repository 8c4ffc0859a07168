/*
 * Keeps the app's local state in one SQLite database: a user record, a static flag row, orders,
 * and location points per order. It also computes an order's distance from those points. Every
 * method uses the shared companion connection db_writableDatabase, opening it first when needed,
 * and maps raw cursor rows into model objects by column name. Flags count as true only when stored
 * as "1". Numbers are parsed from strings, with 0.0 or 0 used when a column is null. An order is
 * created with AddOrder, given points through addLocations, measured by calcKmForOrder, and
 * removed with its points by closeOrder.
 */
package com.norsaria.aman_android.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.aman_android.utils.LocationUtil
import java.util.Date
import java.util.UUID

/**
 * Used as one process-wide helper through getHelper; the context given to the first getHelper call
 * is the one kept, and contexts passed later are ignored.
 */
class DatabaseHelper(val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        /**
         * Raising this value makes onUpgrade run on devices that already have the database file.
         */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "aman_db"
        /**
         * Shared connection used by every query and write. Most methods open it only when it is
         * null, while addStatic, addUserState and AddOrder reassign it from writableDatabase on
         * each call. Because it lives in the companion, all helper instances share it.
         */
        var db_writableDatabase: SQLiteDatabase? = null

        private var instance: DatabaseHelper? = null
        /**
         * Synchronized so two threads calling at once cannot each build a helper; the first call
         * creates and stores the instance, and every later call returns that same object.
         */
        @Synchronized
        fun getHelper(context: Context): DatabaseHelper = instance ?: DatabaseHelper(context).also { instance = it }
    }

    /**
     * Runs only when the database file does not exist yet; each table's schema comes from the
     * CREATE_TABLE constant of its model class.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Log.e("aman", "db created")
        db.execSQL(Locations.CREATE_TABLE)
        db.execSQL(Orders.CREATE_TABLE)
        db.execSQL(LocalUser.CREATE_TABLE)
        db.execSQL(StaticValue.CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.e("aman", "db upgrade")
        // Drops all four tables and rebuilds them, so any version change discards the stored user,
        // static row, orders and points instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + Locations.TABLE_NAME)
        db.execSQL("DROP TABLE IF EXISTS " + Orders.TABLE_NAME)
        db.execSQL("DROP TABLE IF EXISTS " + LocalUser.TABLE_NAME)
        db.execSQL("DROP TABLE IF EXISTS " + StaticValue.TABLE_NAME)
        onCreate(db)
    }

    /**
     * Returns the first row of the static table, or null when the table is empty or the connection
     * is null; state is true only when stored as "1", as after addStatic(id, "1").
     */
    fun getStatic(): StaticValue? {
        val staticValues = arrayListOf<StaticValue>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + StaticValue.TABLE_NAME + " "
        // When the connection is null, the elvis returns before the try, so the finally block
        // never runs with a null cursor.
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, null) ?: return null
        try {
            if (cursor!!.moveToFirst())
                do {
                    val data = StaticValue()
                    data.id = cursor.getString(cursor.getColumnIndex(LocalUser.c_id))
                    data.state = cursor.getString(cursor.getColumnIndex(LocalUser.c_state)) == "1"
                    staticValues.add(data)
                } while (cursor.moveToNext())
            // releaseMemory asks SQLite to free memory it is not using; it follows each query and
            // write in this class and does not change any result.
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            // Because the return sits in finally, an error while mapping rows is only logged, and
            // the rows mapped before it are still returned; a failure on the first row gives null.
            return staticValues.firstOrNull()
        }
    }

    /**
     * Inserts a new row on every call without clearing earlier ones, while getStatic returns only
     * the first row the query yields; deleteStatic empties the whole table.
     */
    fun addStatic(id: String, state: String) {
        db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_state, state)
        db_writableDatabase?.insert(StaticValue.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    fun deleteStatic() {
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        db_writableDatabase?.execSQL("delete from " + StaticValue.TABLE_NAME)
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Returns the state of the first user row with this id; with no matching row, a null
     * connection, or an error on the first row, the result is false.
     */
    fun getUserState(id: String): Boolean {
        val user = arrayListOf<LocalUser>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + LocalUser.TABLE_NAME + " WHERE " + LocalUser.c_id + " = ? "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, arrayOf(id)) ?: return false
        try {
            if (cursor!!.moveToFirst())
                do {
                    val data = LocalUser()
                    data.id = cursor.getString(cursor.getColumnIndex(LocalUser.c_id))
                    data.state = cursor.getString(cursor.getColumnIndex(LocalUser.c_state)) == "1"
                    user.add(data)
                } while (cursor.moveToNext())
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            return user.firstOrNull()?.state ?: false
        }
    }

    /**
     * Runs a full query on every access and maps each user column, returning the first row or
     * null. Coordinates are stored as strings and parsed here: "31.95" gives 31.95 and a null
     * column gives 0.0. A value that does not parse throws, gets logged, and that row and all
     * later ones are left out.
     */
    val localUser: LocalUser? get() {
        val user = arrayListOf<LocalUser>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + LocalUser.TABLE_NAME + " "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, null) ?: return null
        try {
            if (cursor!!.moveToFirst())
                do {
                    val data = LocalUser()
                    data.id = cursor.getString(cursor.getColumnIndex(LocalUser.c_id))
                    data.state = cursor.getString(cursor.getColumnIndex(LocalUser.c_state)) == "1"
                    data.latLocation = (cursor.getString(cursor.getColumnIndex(LocalUser.c_lat)) ?: "0.0").toDouble()
                    data.longLocation = (cursor.getString(cursor.getColumnIndex(LocalUser.c_long)) ?: "0.0").toDouble()
                    data.token = cursor.getString(cursor.getColumnIndex(LocalUser.c_token))
                    data.type = cursor.getString(cursor.getColumnIndex(LocalUser.c_type))
                    data.options = cursor.getString(cursor.getColumnIndex(LocalUser.c_options))
                    data.lang = cursor.getString(cursor.getColumnIndex(LocalUser.c_lang))
                    user.add(data)
                } while (cursor.moveToNext())
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            return user.firstOrNull()
        }
    }

    /**
     * Inserts a new user row with lat and long left unset, so localUser reads them as 0.0 until
     * addChangeUserLocation writes them; state must be "1" for getUserState to return true.
     */
    fun addUserState(id: String, state: String, token: String, type: String, options: String, lang: String) {
        db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_state, state)
        values.put(LocalUser.c_token, token)
        values.put(LocalUser.c_type, type)
        values.put(LocalUser.c_options, options)
        values.put(LocalUser.c_lang, lang)
        db_writableDatabase?.insert(LocalUser.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Writes the coordinates as strings onto the existing row for id, so 24.5 becomes "24.5",
     * which localUser parses back. It never inserts, so when no row has that id nothing changes.
     */
    fun addChangeUserLocation(id: String?, latLocation: Double, longLocation: Double) {
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_lat, latLocation.toString())
        values.put(LocalUser.c_long, longLocation.toString())
        db_writableDatabase?.update(LocalUser.TABLE_NAME, values, Orders.c_id + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Rewrites only id and state on the matched row; token, type, options, lang and location keep
     * their values, and zero matches leaves the table unchanged.
     */
    fun updateUserState(id: String, state: String) {
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_state, state)
        db_writableDatabase?.update(LocalUser.TABLE_NAME, values, Orders.c_id + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Rewrites only id and lang on the matched row and leaves every other column as it was.
     */
    fun updateUserLang(id: String, lang: String) {
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_lang, lang)
        db_writableDatabase?.update(LocalUser.TABLE_NAME, values, Orders.c_id + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Removes every user row with this id; rows with other ids stay.
     */
    fun deleteUserState(id: String) {
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        db_writableDatabase?.delete(LocalUser.TABLE_NAME, LocalUser.c_id + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Removes the signed-in user that getLocalUser reads, when there is one; every session end
     * calls it.
     */
    fun deleteLocalUser() {
        // The localUser getter runs its own full query first; when it yields null, no delete is
        // issued.
        localUser?.let { deleteUserState(it.id) }
    }

    /**
     * Creates an order row with the open flag "1", km "0.0" and a start time in epoch milliseconds
     * from Date().time. isStarted is not written, so readers map it to false until updateOrder
     * sets it. Calling twice with one orderId makes two rows.
     */
    fun AddOrder(id: String, customerId: String) {
        Log.e("aman", "db AddOrder")
        db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        // This random UUID is the key updateOrder matches on, while getOrder, closeOrder and the
        // location queries match on the orderId passed in.
        values.put(Orders.c_id, UUID.randomUUID().toString())
        values.put(Orders.c_orderId, id)
        values.put(Orders.c_customerId, customerId)
        values.put(Orders.c_isOpened, "1")
        values.put(Orders.c_km, "0.0")
        values.put(Orders.c_startTime, Date().time.toString())
        db_writableDatabase?.insert(Orders.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Returns every order whose open flag is 1, in the order the query yields them. It returns an
     * empty list when the connection is null, and the orders mapped so far when reading fails
     * part-way.
     */
    fun getOpenedOrders(): List<Orders> {
        Log.e("aman", "db getOpenedOrders")
        val orders = mutableListOf<Orders>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT * FROM " + Orders.TABLE_NAME + " WHERE " + Orders.c_isOpened + " = 1 "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, null) ?: return orders
        try {
            Log.e("getOpenedOrders cursor", cursor?.count.toString())
            if (cursor!!.moveToFirst())
                do {
                    val data = Orders()
                    data.id = cursor.getString(cursor.getColumnIndex(Orders.c_id))
                    data.orderId = cursor.getString(cursor.getColumnIndex(Orders.c_orderId))
                    data.customerId = cursor.getString(cursor.getColumnIndex(Orders.c_customerId))
                    // Any stored value other than "1", including null, maps to false; the same
                    // applies to isStarted below.
                    data.isOpened = cursor.getString(cursor.getColumnIndex(Orders.c_isOpened)) == "1"
                    data.km = (cursor.getString(cursor.getColumnIndex(Orders.c_km)) ?: "0.0").toDouble()
                    data.startTime = cursor.getString(cursor.getColumnIndex(Orders.c_startTime))
                    data.isStarted = cursor.getString(cursor.getColumnIndex(Orders.c_isStarted)) == "1"
                    orders.add(data)
                } while (cursor.moveToNext())
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            // Logs the whole list as JSON on every call, including after a read failure.
            Log.e("cursor finally : ", Gson().toJson(orders))
            cursor?.close()
        }
        return orders
    }

    /**
     * Checks whether any point exists for orderId by mapping all its rows and testing the list.
     * The result is false when there are none, when the connection is null, or when reading fails
     * on the first row; it is never null.
     */
    fun orderHasLocations(orderId: String): Boolean? {
        Log.e("aman", "db orderHasLocations")
        val locations = mutableListOf<Locations>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + Locations.TABLE_NAME + " WHERE " + Locations.c_orderId + " = ? "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, arrayOf(orderId)) ?: return false
        try {
            Log.e("HasLocations cursor", cursor?.count.toString())
            if (cursor!!.moveToFirst())
                do {
                    val data = Locations()
                    data.id = cursor.getString(cursor.getColumnIndex(Locations.c_id))
                    data.orderId = cursor.getString(cursor.getColumnIndex(Locations.c_orderId))
                    data.providerId = cursor.getString(cursor.getColumnIndex(Locations.c_providerId))
                    data.latitude = (cursor.getString(cursor.getColumnIndex(Locations.c_latitude)) ?: "0.0").toDouble()
                    data.longitude = (cursor.getString(cursor.getColumnIndex(Locations.c_longitude)) ?: "0.0").toDouble()
                    data.time = (cursor.getString(cursor.getColumnIndex(Locations.c_time)) ?: "0").toLong()
                    data.isStarted = cursor.getString(cursor.getColumnIndex(Locations.c_isStarted)) == "1"
                    locations.add(data)
                } while (cursor.moveToNext())
            cursor!!.close()
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            return locations.isNotEmpty()
        }
    }

    /**
     * Matches on the orderId passed to AddOrder, not the internal UUID, and returns the first
     * matching row or null; when AddOrder left several rows for one orderId, only the first is
     * returned.
     */
    fun getOrder(id: String): Orders? {
        Log.e("aman", "db getOrder")
        val orders = mutableListOf<Orders>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + Orders.TABLE_NAME + " WHERE " + Orders.c_orderId + " = ? "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, arrayOf(id)) ?: return orders.firstOrNull()
        try {
            Log.e("getOrder cursor", cursor?.count.toString())
            if (cursor!!.moveToFirst())
                do {
                    val data = Orders()
                    data.id = cursor.getString(cursor.getColumnIndex(Orders.c_id))
                    data.orderId = cursor.getString(cursor.getColumnIndex(Orders.c_orderId))
                    data.customerId = cursor.getString(cursor.getColumnIndex(Orders.c_customerId))
                    data.isOpened = cursor.getString(cursor.getColumnIndex(Orders.c_isOpened)) == "1"
                    data.km = (cursor.getString(cursor.getColumnIndex(Orders.c_km)) ?: "0.0").toDouble()
                    data.startTime = cursor.getString(cursor.getColumnIndex(Orders.c_startTime))
                    data.isStarted = cursor.getString(cursor.getColumnIndex(Orders.c_isStarted)) == "1"
                    orders.add(data)
                } while (cursor.moveToNext())
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            return orders.firstOrNull()
        }
    }

    fun updateOrder(orders: Orders) {
        Log.e("aman", "db updateOrder")
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(Orders.c_orderId, orders.orderId)
        values.put(Orders.c_customerId, orders.customerId)
        values.put(Orders.c_isOpened, orders.isOpened)
        values.put(Orders.c_km, orders.km)
        values.put(Orders.c_startTime, orders.startTime)
        values.put(Orders.c_isStarted, orders.isStarted)
        db_writableDatabase?.update(Orders.TABLE_NAME, values, Orders.c_id + " = ?", arrayOf(orders.id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Stores a point only when an order with this orderId exists; otherwise it returns without
     * writing anything.
     */
    fun addLocations(locations: Locations) {
        val order = getOrder(locations.orderId ?: "") ?: return
        Log.e("aman", "db addLocations")
        // Overwrites the point's flag with the order's current isStarted, both on the passed
        // object and in the new row; latestLocations later filters on this stored flag.
        locations.isStarted = order.isStarted
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(Locations.c_id, UUID.randomUUID().toString())
        values.put(Locations.c_orderId, locations.orderId)
        values.put(Locations.c_providerId, locations.providerId)
        values.put(Locations.c_latitude, locations.latitude)
        values.put(Locations.c_longitude, locations.longitude)
        values.put(Locations.c_time, locations.time)
        values.put(Locations.c_isStarted, locations.isStarted)
        db_writableDatabase?.insert(Locations.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Returns the last mapped point for orderId, or null when there are none. "Last" means the
     * last row the query yields, since the query sets no ORDER BY.
     */
    fun latestLocation(orderId: String): Locations? {
        Log.e("aman", "latestLocation")
        val locations = mutableListOf<Locations>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + Locations.TABLE_NAME + " WHERE " + Locations.c_orderId + " = ? "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, arrayOf(orderId)) ?: return locations.lastOrNull()
        try {
            Log.e("latestLocation cursor", cursor?.count.toString())
            if (cursor!!.moveToFirst())
                do {
                    val data = Locations()
                    data.id = cursor.getString(cursor.getColumnIndex(Locations.c_id))
                    data.orderId = cursor.getString(cursor.getColumnIndex(Locations.c_orderId))
                    data.providerId = cursor.getString(cursor.getColumnIndex(Locations.c_providerId))
                    data.latitude = (cursor.getString(cursor.getColumnIndex(Locations.c_latitude)) ?: "0.0").toDouble()
                    data.longitude = (cursor.getString(cursor.getColumnIndex(Locations.c_longitude)) ?: "0.0").toDouble()
                    data.time = (cursor.getString(cursor.getColumnIndex(Locations.c_time)) ?: "0").toLong()
                    data.isStarted = cursor.getString(cursor.getColumnIndex(Locations.c_isStarted)) == "1"
                    locations.add(data)
                } while (cursor.moveToNext())
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            return locations.lastOrNull()
        }
    }

    /**
     * Returns every point for orderId whatever its isStarted flag, or an empty list when there are
     * none or the connection is null.
     */
    fun allLocation(orderId: String): List<Locations> {
        val locations = mutableListOf<Locations>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + Locations.TABLE_NAME + " WHERE " + Locations.c_orderId + " = ? "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, arrayOf(orderId)) ?: return locations
        try {
            Log.e("latestLocations cursor", cursor?.count.toString())
            if (cursor!!.moveToFirst())
                do {
                    val data = Locations()
                    data.id = cursor.getString(cursor.getColumnIndex(Locations.c_id))
                    data.orderId = cursor.getString(cursor.getColumnIndex(Locations.c_orderId))
                    data.providerId = cursor.getString(cursor.getColumnIndex(Locations.c_providerId))
                    data.latitude = (cursor.getString(cursor.getColumnIndex(Locations.c_latitude)) ?: "0.0").toDouble()
                    data.longitude = (cursor.getString(cursor.getColumnIndex(Locations.c_longitude)) ?: "0.0").toDouble()
                    data.time = (cursor.getString(cursor.getColumnIndex(Locations.c_time)) ?: "0").toLong()
                    data.isStarted = cursor.getString(cursor.getColumnIndex(Locations.c_isStarted)) == "1"
                    locations.add(data)
                } while (cursor.moveToNext())
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            return locations
        }
    }

    /**
     * Keeps only points whose stored flag matches isStarted: true adds "= 1" to the filter and
     * false adds "= 0". Because addLocations copies the order's flag into each point, true selects
     * points recorded after the order was marked started.
     */
    fun latestLocations(orderId: String, isStarted: Boolean = false): List<Locations> {
        Log.e("aman", "db latestLocations")
        val locations = mutableListOf<Locations>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + Locations.TABLE_NAME + " WHERE " + Locations.c_orderId + " = ? AND " + Locations.c_isStarted + " = ${if (isStarted) 1 else 0}"
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, arrayOf(orderId)) ?: return locations
        try {
            Log.e("latestLocations cursor", cursor?.count.toString())
            if (cursor!!.moveToFirst())
                do {
                    val data = Locations()
                    data.id = cursor.getString(cursor.getColumnIndex(Locations.c_id))
                    data.orderId = cursor.getString(cursor.getColumnIndex(Locations.c_orderId))
                    data.providerId = cursor.getString(cursor.getColumnIndex(Locations.c_providerId))
                    data.latitude = (cursor.getString(cursor.getColumnIndex(Locations.c_latitude)) ?: "0.0").toDouble()
                    data.longitude = (cursor.getString(cursor.getColumnIndex(Locations.c_longitude)) ?: "0.0").toDouble()
                    data.time = (cursor.getString(cursor.getColumnIndex(Locations.c_time)) ?: "0").toLong()
                    data.isStarted = cursor.getString(cursor.getColumnIndex(Locations.c_isStarted)) == "1"
                    locations.add(data)
                } while (cursor.moveToNext())
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e.message)
            } catch (ignored: Throwable) {
            }
        } finally {
            cursor!!.close()
            return locations
        }
    }

    /**
     * Maps every point for orderId and returns the first, or null. This reader has no try block,
     * so a parse error reaches the caller instead of being logged.
     */
    fun firstLocation(orderId: String): Locations? {
        Log.e("aman", "firstLocation")
        val locations = mutableListOf<Locations>()
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        val selectQuery = "SELECT  * FROM " + Locations.TABLE_NAME + " WHERE " + Locations.c_orderId + " = ? "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, arrayOf(orderId)) ?: return null
        Log.e("firstLocation cursor", cursor?.count.toString())
        // After the elvis above, the cursor is non-null here, so this branch runs whenever the
        // query itself succeeded.
        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    val data = Locations()
                    data.id = cursor.getString(cursor.getColumnIndex(Locations.c_id))
                    data.orderId = cursor.getString(cursor.getColumnIndex(Locations.c_orderId))
                    data.providerId = cursor.getString(cursor.getColumnIndex(Locations.c_providerId))
                    data.latitude = (cursor.getString(cursor.getColumnIndex(Locations.c_latitude)) ?: "0.0").toDouble()
                    data.longitude = (cursor.getString(cursor.getColumnIndex(Locations.c_longitude)) ?: "0.0").toDouble()
                    data.time = (cursor.getString(cursor.getColumnIndex(Locations.c_time)) ?: "0").toLong()
                    data.isStarted = cursor.getString(cursor.getColumnIndex(Locations.c_isStarted)) == "1"
                    locations.add(data)
                } while (cursor.moveToNext())
            cursor.close()
            return locations.firstOrNull()
        }
        return null
    }

    /**
     * Deletes every order row with this orderId and then all of its points; an id with no rows
     * changes nothing.
     */
    fun closeOrder(id: String) {
        Log.e("aman", "db closeOrder")
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        db_writableDatabase?.delete(Orders.TABLE_NAME, Orders.c_orderId + " = ?", arrayOf(id))
        db_writableDatabase?.delete(Locations.TABLE_NAME, Locations.c_orderId + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Deletes only the points and keeps the order row with its stored km, so points added later
     * form a new path whose length calcKmForOrder adds to that km.
     */
    fun removeOldLocationsFromOrder(id: String) {
        Log.e("aman", "db removeOldLocationsFromOrder")
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        db_writableDatabase?.delete(Locations.TABLE_NAME, Locations.c_orderId + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Result is the stored km plus the sum of legs between consecutive filtered points. Example:
     * stored 2.5, three points with legs 0.4 and 0.6 give 3.5. With zero or one point it returns
     * the stored km.
     */
    fun calcKmForOrder(id: String, isStarted: Boolean = false): Double {
        var orderKm = getOrder(id)?.km ?: 0.0
        // A negative stored km is treated as zero, so -1.0 becomes 0.0; a missing order or null km
        // already gave 0.0 above.
        if (orderKm <= 0)
            orderKm = 0.0
        var km = orderKm
        val locations = latestLocations(id, isStarted)
        // legs are added only once there are at least two points to measure between
        if (locations.size > 1) {
            var distance = 0.0
            // Each pass adds the distance calcDistanceKm returns from point i-1 to point i, so the
            // sum follows the order the query returns the points in. A null coordinate is treated
            // as 0.0.
            for (i in 1..locations.size - 1)
                distance += LocationUtil.calcDistanceKm(LatLng(locations[i - 1].latitude
                        ?: 0.0, locations[i - 1].longitude ?: 0.0), LatLng(locations[i].latitude
                        ?: 0.0, locations[i].longitude ?: 0.0))
            km = distance + orderKm
        }
        return km
    }
}
