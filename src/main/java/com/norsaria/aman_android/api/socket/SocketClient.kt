/*
 * Keeps a single Socket.IO connection in a companion field that every SocketClient instance
 * shares. The constructor attaches the event listeners and connects only when that socket is not
 * yet connected; otherwise it reports success at once. Incoming events either call the result
 * callback, broadcast intents to EventsBroadcastReceiver, or push the stored user's location to
 * the server. When the socket disconnects or tries to reconnect, disconnect clears the shared
 * socket. A new SocketClient is then built, but only if a host name lookup succeeds.
 */
package com.norsaria.aman_android.api.socket

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.gson.Gson
import com.norsaria.aman_android.EventsBroadcastReceiver
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.api.socket.model.MoveResponse
import com.norsaria.aman_android.api.socket.model.NodeOrder
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.db.LocalUser

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.net.InetAddress

class SocketClient {

    val context: Context
    companion object {
        /**
         * Shared by all instances; null means the next getInstance call builds a fresh socket.
         */
        private var mSocket: Socket? = null
    }
    private var user: LocalUser?
    val result: ((it: Boolean, self: SocketClient) -> Unit)?
    var lastLatLocation: Double? = null
    var lastLongLocation: Double? = null


    constructor(context: Context,
                result: ((it: Boolean, self: SocketClient) -> Unit)? = null) {
        this.user = DatabaseHelper(context).localUser
        this.result = result
        this.context = context
        val instance = getInstance()
        // Listeners are attached only while the socket is unconnected, so a second client made
        // during a live connection adds none and just gets result(true).
        if (instance != null) {
            if (!instance.connected()) {
                instance.on("connect", Emitter.Listener
                {
                    it.let {
                        Log.e("Aman: ", "EVENT_CONNECT")
                        result?.invoke(true, this)
                    }
                })?.on("store_status", Emitter.Listener {
                    it.let {
                        Log.e("Aman:", "store_status :${Gson().toJson(it)}")
                        result?.invoke(true, this)
                    }
                })?.on("ping1", Emitter.Listener {
                    it.let {
                        Log.e("Aman result : ", "ping1")
                        mSocket?.emit("pong1")
                    }
                })?.on("reconnect_attempt", Emitter.Listener
                {
                    it.let {
                        // disconnect nulls mSocket, so the SocketClient built in the lambda gets a
                        // new socket from getInstance and registers every listener again.
                        this.disconnect()
                        Log.e("Aman result : ", "EVENT_RECONNECT_ATTEMPT")
                        this.isInternetAvailable {
                            SocketClient(this.context, this.result)
                        }
                    }
                })?.on("disconnect", Emitter.Listener
                {
                    it.let {
                        this.disconnect()
                        this.isInternetAvailable {
                            SocketClient(this.context, this.result)
                        }
                        Log.e("Aman result : ", "EVENT_DISCONNECT" + it[0])
                    }
                })?.on("connect_error", Emitter.Listener
                {
                    it.let {
                        Log.e("Aman error : ", Gson().toJson(it))
                    }
                })?.on("order_finished", Emitter.Listener
                {
                    it.let {
                        this.provider_notify_user()
                    }
                })?.on("provider_approved", Emitter.Listener
                {
                    it.let {
                        this.provider_notify_user()
                    }
                })?.on("service_provider_not_selected", Emitter.Listener {
                    it.let {
                        if (it.size > 0) {
                            // The first event argument is parsed as a NodeOrder, and its id is
                            // forwarded as text in the "Data" extra, which becomes "null" when the
                            // id is missing.
                            val order: NodeOrder? = Gson().fromJson(it[0].toString(), NodeOrder::class.java)
                            Log.e("Aman", order?.id.toString() ?: null)
                            val intent = context?.let { it1 ->
                                Intent(it1, EventsBroadcastReceiver::class.java)
                            }
                            intent?.action = "no_provider_in_your_place"
                            intent?.putExtra("Data", (order?.id ?: null).toString())
                            context?.sendBroadcast(intent)
                        }
                    }
                })?.on("receiving_notification", Emitter.Listener {
                    it.let {
                        if (it.size >= 0) {
                            val intent = context?.let { it1 ->
                                Intent(it1, EventsBroadcastReceiver::class.java)
                            }
                            // EventsBroadcastReceiver turns "update" into the home screen's refresh.
                            intent?.action = "update"
                            intent?.putExtra("Data", "")
                            context?.sendBroadcast(intent)
                        }
                    }
                })
                instance.connect()
            } else
                result?.invoke(true, this)
        }
    }

    /**
     * Creates the socket lazily with a 3000 ms timeout and reuses it until disconnect sets the
     * field back to null.
     */
    private fun getInstance(): Socket? {
        if (mSocket == null) {
            val options = IO.Options()
            options.timeout = 3000
            mSocket = IO.socket(BaseApi.socketUrl, options)
        }
        return mSocket
    }

    /**
     * Removes these listeners, closes the connection and drops the shared reference, so any later
     * client starts from a new socket.
     */
    fun disconnect() {
        mSocket?.off("connect")
        mSocket?.off("index")
        mSocket?.off("ping1")
        mSocket?.off("service_provider_not_selected")
        mSocket?.off("receiving_notification")
        mSocket?.off("reconnect_attempt")
        mSocket?.off("disconnect")
        mSocket?.off("connect_error")
        mSocket?.disconnect()
        mSocket = null
    }

    /**
     * Calling off first means repeated calls replace the "index" handler instead of stacking them.
     * If no socket exists yet, nothing is registered. A null parse result throws at the !! before
     * notify runs.
     */
    fun index_listen(notify: (data: Array<MoveResponse>) -> Unit) {
        mSocket?.off("index")
        mSocket?.on("index", Emitter.Listener {
            it.let {
                val cars: Array<MoveResponse>? =
                    Gson().fromJson(it.get(0).toString(), Array<MoveResponse>::class.java)
                Log.e("Aman result : ", "index :${Gson().toJson(it)}")
                notify(cars!!)
            }
        })
    }

    /**
     * Example: if 24.7/46.6 was sent last and the stored location is still 24.7/46.6, the method
     * returns without sending. If the latitude is now 24.8, user_info is emitted and the new pair
     * is recorded.
     */
    fun provider_notify_user() {
        // Read afresh: the stored location changes while the socket lives.
        this.user = DatabaseHelper(context).localUser
        if (user?.latLocation == this.lastLatLocation
            && user?.longLocation == this.lastLongLocation)
            return
        // The payload is a hand-built JSON string sent as one argument, and any null field appears
        // in it as the text null.
        mSocket?.emit(
            "send_user_info", "{\"user_id\":\"${user?.id
            }\",\"user_type\":\"${user?.type
            }\",\"latitude\":\"${user?.latLocation
            }\",\"longitude\":\"${user?.longLocation
            }\",\"token\":\"${user?.token
            }\"}"
        )

        // These are recorded only after the emit, so the next call sends again only when the
        // location has changed.
        this.lastLatLocation = user?.latLocation
        this.lastLongLocation = user?.longLocation

    }


    /**
     * The lookup blocks the calling thread, and funResult runs on that same thread.
     */
    fun isInternetAvailable(funResult: () -> Unit) {
        // Name resolution throws when there is no connection, so the callback is skipped then
        try {
            val ipAddr: InetAddress = InetAddress.getByName("google.com")

            if (!ipAddr.equals("")) {
                funResult.invoke()
            }
        } catch (e: Exception) {
            return
        }
    }

}
