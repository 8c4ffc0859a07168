/*
 * Calls LocationUtil.check with two callbacks. Both show the location settings request with code
 * 251, and only the first also calls fragment.enabledLocation().
 */
package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.utils.LocationUtil

class CheckPermissionAction(private val fragment : MainFragment) : () -> Unit{
    override fun invoke() {
        LocationUtil.check(fragment.activity, {
            LocationUtil.displayLocationSettingsRequest(fragment.activity, 251);
            fragment.enabledLocation()
        }, {
            LocationUtil.displayLocationSettingsRequest(fragment.activity, 251)
        })
    }
}
