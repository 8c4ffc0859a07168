/*
 * Animates a marker from startPosition to finalPosition over durationInMs by re-posting itself on
 * the Handler about every 16 ms, then sets visibility from hideMarker. The Runnable and the flag
 * arrive in Ref holders, so the caller can swap or clear the loop while steps are pending.
 */
package com.norsaria.aman_android.main.home

import android.os.Handler
import android.os.SystemClock
import android.view.animation.Interpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.Ref

class MarkerAnimationRunnable(private val start: Long,
                              private val durationInMs: Float,
                              private val interpolator: Interpolator,
                              private val startPosition: LatLng,
                              private val finalPosition: LatLng,
                              private val myMarker: Marker,
                              private val runnable: Ref.ObjectRef<Runnable?>,
                              private val handler:Handler,
                              private val hideMarker:Ref.BooleanRef) : Runnable {
    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        // Clamped progress: 500 ms into a 1000 ms run gives 0.5, and 1500 ms gives 1, so the last
        // step lands exactly on finalPosition.
        val t = Math.min(1f, elapsed / durationInMs)
        val v = interpolator.getInterpolation(t)
        val currentPosition = LatLng(startPosition.latitude * (1 - t) + (finalPosition.latitude) * t,
                startPosition.longitude * (1 - t) + (finalPosition.longitude) * t)
        myMarker.position = currentPosition
        // Repeat till progress is complete.
        if (t < 1) {
            // Post again 16ms later.
            runnable.element?.let { handler.postDelayed(it, 16) }
        } else {
            myMarker.isVisible = !hideMarker.element
        }
    }
}
