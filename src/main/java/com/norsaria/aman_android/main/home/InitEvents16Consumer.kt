/*
 * Error consumer whose accept ignores whatever Throwable it receives.
 */
package com.norsaria.aman_android.main.home

import io.reactivex.functions.Consumer

object InitEvents16Consumer : Consumer<Throwable> {
    override fun accept(it: Throwable?) {

    }
}
