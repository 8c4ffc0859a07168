/*
 * Handles the chosen suspend reason for one order. Any reason other than "0" shows a loading
 * indicator and sends suspendOrder on the io scheduler, handling the result on the main thread. A
 * success message shows a toast and refreshes through hasOrder. Failures send token_expired to
 * logout, token_invalid to tokenInvalid, and anything else to a generic error toast. A stream
 * error hides loading, shows the no-internet prompt with hasOrder as its callback, and then shows
 * a toast.
 */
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

class SuspendReasonListener(private val fragment: MainFragment, private val orderId: String) : (String) -> Unit {
    override fun invoke(reason: String) {
        // A reason of "0" sends nothing.
        if (reason != "0") {
            // Declared before the chain so that both subscribe lambdas can dispose the request
            // after handling one result.
            var mRequest: Disposable? = null
            fragment.activity.showLoading()
            mRequest = ApiService.Factory.create(fragment.activity).suspendOrder(orderId, reason)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ res ->
                    if (res.message.equals("success", true)) {
                        // Only this exact result string gets the localized success toast; any
                        // other success shows the server message as a warning.
                        if (res.data?.result == "complaint_sent_successfully_and_order_is_now_suspended") {
                            fragment.activity?.showToast(fragment.resources.getString(R.string.order_has_cancel_success), ToastableType.Success)
                        } else {
                            fragment.activity?.showToast(res?.message ?: "", ToastableType.Warning)
                        }

                        fragment.hasOrder()
                    } else {
                        if (res.errors?.global == "token_expired") {
                            fragment.activity.logout()
                        } else if (res.errors?.global == "token_invalid") {
                            fragment.activity.tokenInvalid()
                        } else {
                            fragment.activity.showToast(fragment.resources.getString(R.string.someError))
                        }
                    }

                    fragment.activity.dissmisLoading()
                    mRequest?.dispose()
                }) { _ ->
                    fragment.activity.dissmisLoading()
                    fragment.activity.noInternet {
                        fragment.hasOrder()
                    }
                    mRequest?.dispose()
                    fragment.activity.showToast(fragment.resources.getString(R.string.noInternet))
                }
        }
    }
}
