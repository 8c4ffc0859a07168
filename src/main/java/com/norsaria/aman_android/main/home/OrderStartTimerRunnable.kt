/*
 * Ticks every second: queues an OrderStartTimerUpdater on the UI thread, then reposts itself on
 * timerHandler.
 */
package com.norsaria.aman_android.main.home

class OrderStartTimerRunnable(val fragment: MainFragment): Runnable {
    override fun run() {
        fragment.requireActivity().runOnUiThread(OrderStartTimerUpdater(this))
        fragment.timerHandler.postDelayed(this, 1000)
    }
}
