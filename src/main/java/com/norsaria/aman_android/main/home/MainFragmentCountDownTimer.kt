/*
 * CountDownTimer subclass whose onTick and onFinish are both empty, so starting it triggers no
 * action.
 */
package com.norsaria.aman_android.main.home

import android.os.CountDownTimer

class MainFragmentCountDownTimer(millisInFuture : Long,countDownInterval : Long) : CountDownTimer(millisInFuture,countDownInterval) {
    override fun onTick(stMillisUntilFinished: Long) {
    }
    override fun onFinish() {
    }
}
