/*
 * Sets number to 2, then calls applyIfLocationEnabled with true once checkPermission runs its
 * callback.
 */
package com.norsaria.aman_android.main.order

import android.view.View

class LocationTwoClickListener(private val activity : OrderActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.number = 2
        activity.checkPermission(
            {
                activity.applyIfLocationEnabled(true)
            }
        )

    }

}
