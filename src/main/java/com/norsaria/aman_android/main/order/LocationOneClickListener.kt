/*
 * Sets number to 1, then calls applyIfLocationEnabled with false once checkPermission runs its
 * callback.
 */
package com.norsaria.aman_android.main.order

import android.view.View

class LocationOneClickListener(private val activity : OrderActivity) : View.OnClickListener {

    override fun onClick(v: View?) {

        activity.number = 1
        activity.checkPermission(
            {
                activity.applyIfLocationEnabled(false)
            }
        )

    }
}
