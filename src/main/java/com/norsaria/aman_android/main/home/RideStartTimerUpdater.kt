package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.utils.arabicToDecimal

internal class RideStartTimerUpdater(val runnable: RideStartTimerRunnable): Runnable {
    override fun run() {
        val timeText = runnable.fragment.time_text_view?.text?.toString()?.split(":") ?: return
        // Expects "M:S" digits; toInt or the index throws on other text.
        var minutes = timeText[0].toInt()
        var seconds = timeText[1].toInt()
        // Adds one second; minutes never wrap, so 59:59 becomes 60:00.
        if(seconds == 59) {
            minutes += 1
            seconds = 0
        }
        else {
            seconds += 1
        }
        runnable.fragment.time_text_view?.text = arabicToDecimal("${String.format("%02d",
            minutes)}:${String.format("%02d", seconds)}")
    }
}
