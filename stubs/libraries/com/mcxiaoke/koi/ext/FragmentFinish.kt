// Stands in for koi's Fragment.finish() (com.mcxiaoke.koi:core 0.5.4 has it only for the old
// support Fragment): the same for an androidx Fragment. The JVM class name keeps clear of koi's own.
@file:JvmName("KoiAndroidxFragmentFinish")

package com.mcxiaoke.koi.ext

import androidx.fragment.app.Fragment

/** Finishes the activity that hosts the fragment. */
fun Fragment.finish() {
    activity?.finish()
}
