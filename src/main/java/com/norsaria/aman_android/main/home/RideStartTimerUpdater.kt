package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.utils.arabicToDecimal

internal class RideStartTimerUpdater(val runnable: RideStartTimerRunnable): Runnable {
    override fun run() {
        val timeText = runnable.fragment.time_text_view?.text?.toString()?.split(":") ?: return
        // Expects "H:M" digits; toInt or the index throws on other text.
        var hour = timeText[0].toInt()
        var minuts = timeText[1].toInt()
        // Adds one minute; hours never wrap, so 23:59 becomes 24:00.
        if(minuts == 59) {
            hour += 1
            minuts = 0
        }
        else {
            minuts += 1
        }
        runnable.fragment.time_text_view?.text = arabicToDecimal("${String.format("%02d",
            hour)}:${String.format("%02d", minuts)}")
    }
}
