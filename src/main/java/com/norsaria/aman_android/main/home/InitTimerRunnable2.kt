package com.norsaria.aman_android.main.home

class InitTimerRunnable2(val fragment: MainFragment): Runnable {
    override fun run() {
        fragment.requireActivity().runOnUiThread(InitTimerUpdater2(this))
        // Re-posts itself every second until it is removed from timerHandler.
        fragment.timerHandler.postDelayed(this, 1000)
    }
}
