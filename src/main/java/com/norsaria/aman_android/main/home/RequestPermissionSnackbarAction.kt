/*
 * Snackbar action that retries permissions. Request code 1003 runs the map permission check
 * followed by map initialization; any other code calls checkPermission.
 */
package com.norsaria.aman_android.main.home

import com.google.android.material.snackbar.Snackbar

class RequestPermissionSnackbarAction(private val fragment: MainFragment,
                                      private val requestCode: Int) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        if (requestCode == 1003) fragment.checkMapPermission { fragment.initMapWithPermission() }
        else fragment.checkPermission()
    }
}
