/*
 * Repeats every second, queueing a RideStartTimerUpdater on the UI thread, then reposting itself
 * through the fragment's timerHandler.
 */
package com.norsaria.aman_android.main.home

class RideStartTimerRunnable(val fragment: MainFragment, private val timer: String): Runnable {
    override fun run() {
        fragment.requireActivity().runOnUiThread(RideStartTimerUpdater(this))
        fragment.timerHandler.postDelayed(this, 1000)
    }
}
