package com.norsaria.aman_android.account.profile

import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.utils.compressor.IImageCompressTaskListener
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File

/**
 * Uploads the compressed photo with the profile's name and e-mail. The reply is handled by
 * ProfileUpdateResultConsumer and ProfileUpdateErrorConsumer, which also hide the loading that
 * updateProfileWithMedia showed.
 */
class CompressTaskListener(private val profileActivity: ProfileActivity) : IImageCompressTaskListener {
    override fun onComplete(compressed: List<File>) {
        profileActivity.disposable = ApiService.create(profileActivity).update_account_with_media(
            profileActivity.getMultipart(compressed[0].path, "image"),
            RequestBody.create(MediaType.parse("text/plain"), profileActivity.user?.name ?: ""),
            RequestBody.create(MediaType.parse("text/plain"), profileActivity.emailString),
            RequestBody.create(MediaType.parse("text/plain"), Hawk.get("DEVICE_ID", ""))
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(ProfileUpdateResultConsumer(profileActivity), ProfileUpdateErrorConsumer(profileActivity))
    }

    override fun onError(error: Throwable) {
        dissmisLoading(profileActivity)
        showToast(profileActivity, profileActivity.resources.getString(R.string.someError))
    }
}
