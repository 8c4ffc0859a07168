/*
 * Snackbar callback that runs the fragment's map permission check, passing initMapWithPermission
 * as its continuation.
 */
package com.norsaria.aman_android.main.home

import com.google.android.material.snackbar.Snackbar

class MapPermissionSnackbarCallback(private val fragment: MainFragment) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        fragment.checkMapPermission { fragment.initMapWithPermission() }
    }
}
