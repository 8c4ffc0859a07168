/*
 * Broadcast receiver that opens a new SocketClient for the fragment's activity on each broadcast.
 * Once connected, it stores the socket on the fragment, subscribes to index updates and calls
 * provider_notify_user. Each index payload is merged into fragment.cars by user_id. Unseen users
 * are added and get a marker through addCar. Known users whose coordinates differ have their
 * marker, found by title, moved through moveCar.
 */
package com.norsaria.aman_android.main.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.norsaria.aman_android.api.socket.SocketClient

class NetworkStateReceiver(private var fragment: MainFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.e("Aman", "Internet return")

        SocketClient(fragment.activity) { isConnected, mSocket ->
            if (isConnected) {
                fragment.mSocket = mSocket
                // index arrives on the socket's thread; the cars and markers are kept on the UI
                // thread, which reads them.
                fragment.mSocket?.index_listen { res ->
                    fragment.activity.runOnUiThread {
                        for (r in res) {
                            // With no cars yet, each entry skips the lookup and goes straight to
                            // the add path below.
                            if (fragment.cars.size > 0) {
                                val knownCar = fragment.cars.firstOrNull { car ->
                                    car.user_id == r.user_id
                                }
                                if (knownCar == null) {
                                    fragment.cars.add(r)
                                    // The marker is keyed by the user_id string, or by an empty
                                    // string when user_id is null; null coordinates fall back to
                                    // 0.0.
                                    fragment.addCar(
                                        r.user_id?.toString() ?: "",
                                        LatLng(r.latitude?.toDouble() ?: 0.0, r.longitude?.toDouble() ?: 0.0)
                                    )
                                } else {
                                    if (knownCar.latitude != r.latitude || knownCar.longitude != r.longitude) {
                                        // The marker lookup matches its title against the user_id
                                        // text; if nothing matches, moveCar receives null.
                                        fragment.moveCar(
                                            fragment.carMarkers.firstOrNull { marker ->
                                                marker?.title == knownCar.user_id.toString()
                                            },
                                            LatLng(r.latitude?.toDouble() ?: 0.0, r.longitude?.toDouble() ?: 0.0)
                                        )
                                    }
                                }
                            } else {
                                fragment.cars.add(r)
                                fragment.addCar(
                                    r.user_id?.toString() ?: "",
                                    LatLng(r.latitude?.toDouble() ?: 0.0, r.longitude?.toDouble() ?: 0.0)
                                )
                            }
                        }
                    }
                }

                // Issued only after the index listener has been registered.
                fragment.mSocket?.provider_notify_user()
            }
        }
    }
}
