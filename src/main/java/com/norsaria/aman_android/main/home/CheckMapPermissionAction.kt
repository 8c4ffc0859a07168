/*
 * Calls LocationUtil.check with two callbacks. Both show the location settings request with code
 * 252, and the first one also passes funResult to fragment.enabledMapLocation.
 */
package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.utils.LocationUtil

class CheckMapPermissionAction(private val fragment : MainFragment,private val funResult : () -> Unit) : () -> Unit {
    override fun invoke() {
        LocationUtil.check(fragment.activity, {
            LocationUtil.displayLocationSettingsRequest(fragment.activity, 252);
            fragment.enabledMapLocation(funResult)
        }, {
            LocationUtil.displayLocationSettingsRequest(fragment.activity, 252)
        })
    }
}
