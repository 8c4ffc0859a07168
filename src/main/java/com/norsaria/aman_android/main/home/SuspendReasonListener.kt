package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.noInternet
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Suspends orderId with the chosen reason. A loading indicator shows until either handler runs.
 */
class SuspendReasonListener(private val fragment: MainFragment, private val orderId: String) : (String) -> Unit {
    override fun invoke(reason: String) {
        // A reason of "0" sends no request.
        if (reason != "0") {
            var mRequest: Disposable? = null
            fragment.activity_2.showLoading()
            mRequest = ApiService.Factory_2.create(fragment.activity_2).suspendOrder(orderId, reason)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ res ->
                    if (res.message.equals("success", true)) {
                        // Only this exact result string counts as suspended. Any other success
                        // response shows its message as a warning.
                        if (res.data?.result == "complaint_sent_successfully_and_order_is_now_suspended") {
                            fragment.activity_2?.showToast(fragment.resources.getString(R.string.order_has_cancel_success), ToastableType.Success)
                        } else {
                            fragment.activity_2?.showToast(res?.message ?: "", ToastableType.Warning)
                        }

                        // hasOrder is called after every success response, whichever toast was
                        // shown.
                        fragment.hasOrder()
                    } else {
                        // token_expired logs out and token_invalid calls tokenInvalid. Any other
                        // error shows a generic toast.
                        if (res.errors?.global == "token_expired") {
                            fragment.activity_2.logout()
                        } else if (res.errors?.global == "token_invalid") {
                            fragment.activity_2.tokenInvalid()
                        } else {
                            fragment.activity_2.showToast(fragment.resources.getString(R.string.someError))
                        }
                    }

                    fragment.activity_2.dissmisLoading()
                    // Disposed once the first result is handled, in both the success and error
                    // paths.
                    mRequest?.dispose()
                }) { _ ->
                    fragment.activity_2.dissmisLoading()
                    // noInternet receives hasOrder as its callback.
                    fragment.activity_2.noInternet {
                        fragment.hasOrder()
                    }
                    mRequest?.dispose()
                    fragment.activity_2.showToast(fragment.resources.getString(R.string.noInternet))
                }
        }
    }
}
