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
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.net.URLEncoder

/**
 * Uploads the compressed photo, named as getMultipart names it, with the profile's name and e-mail. The reply is handled by
 * ProfileUpdateResultConsumer and ProfileUpdateErrorConsumer, which also hide the loading that
 * updateProfileWithMedia showed.
 */
class CompressTaskListener(private val profileActivity: ProfileActivity) : IImageCompressTaskListener {
    override fun onComplete(compressed: List<File>) {
        profileActivity.disposable = ApiService.create(profileActivity).update_account_with_media(
            // Already compressed off the main thread: only wrapped here, not compressed again.
            MultipartBody.Part.createFormData("image", URLEncoder.encode(compressed[0].name, "utf-8"),
                RequestBody.create(MediaType.parse("image/*"), compressed[0])),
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
