/*
 * Runs whichever Runnable the shared reference holds when called, if any.
 */
package com.norsaria.aman_android.main.home

import kotlin.jvm.internal.Ref

class MoveCarRunnable(private val runnable: Ref.ObjectRef<Runnable?>) : Runnable {
    override fun run() {
        runnable.element?.run()
    }
}
