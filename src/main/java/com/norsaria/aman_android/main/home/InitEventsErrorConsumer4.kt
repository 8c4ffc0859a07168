/*
 * Error handler whose accept drops every throwable without any action.
 */
package com.norsaria.aman_android.main.home

import io.reactivex.functions.Consumer

internal object InitEventsErrorConsumer4: Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
