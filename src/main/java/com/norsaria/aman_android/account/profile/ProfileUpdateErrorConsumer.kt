/*
 * Handles errors on profile-update streams. For any Throwable it disposes the activity's current
 * subscription, dismisses the loading indicator and shows the no-internet toast.
 */
package com.norsaria.aman_android.account.profile

import com.norsaria.aman_android.R
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.showToast
import io.reactivex.functions.Consumer

class ProfileUpdateErrorConsumer(private val profileActivity: ProfileActivity) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {

        profileActivity.disposable?.dispose()
        dissmisLoading(profileActivity)
        showToast(profileActivity, profileActivity.resources.getString(R.string.noInternet))
    }

}
