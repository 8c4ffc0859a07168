/*
 * Cancels the order orderId through ApiService when clicked, with a loading indicator shown during
 * the request. A "success" message shows a success toast only if data.result is the cancelled
 * marker, and a warning with the server message otherwise. In both cases it refreshes the fragment
 * with hasOrder() and dismisses the dialog. Any other message is routed by errors.global to
 * logout, tokenInvalid or a generic error toast. Both callbacks hide the loading indicator and
 * dispose their own subscription.
 */
package com.norsaria.aman_android.main.home

import android.view.View
import androidx.appcompat.app.AlertDialog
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
import kotlin.jvm.internal.Ref

class CancelOrderClickListener(private val fragment : MainFragment,private val orderId : String,private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The Ref holder lets the subscribe lambdas reach the Disposable that subscribe() returns,
        // so each callback can dispose its own subscription.
        val cancelDisposable = Ref.ObjectRef<Disposable>()
        cancelDisposable.element = null
        fragment.activity.showLoading()
        cancelDisposable.element = ApiService.create(fragment.activity)
            .cancelOrder(orderId)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                // ignoreCase is true, so "SUCCESS" or "Success" also count as success.
                if (it.message.equals("success",true)){
                    if (it.data?.result == "order_has_been_cancelled_successfully"){
                        fragment.activity?.let { it1 ->
                            it1.showToast(
                                fragment.resources.getString(R.string.order_has_cancel_success),
                                ToastableType.Success
                            )
                        }

                    }else{
                        fragment.activity?.let { it1 ->
                            it1.showToast(
                                it?.message ?: "",
                                ToastableType.Warning
                            )
                        }
                    }

                    fragment.hasOrder()
                    alertDialog.dismiss()
                }else{
                    if (it.errors?.global == "token_expired") {
                        fragment.activity.logout()
                    } else if (it.errors?.global == "token_invalid") {
                        fragment.activity.tokenInvalid()
                    } else {
                        fragment.activity.showToast(fragment.resources.getString(R.string.someError));
                    }
                }
                fragment.activity.dissmisLoading()
                // The safe call skips disposal while the holder is still null.
                cancelDisposable.element?.dispose();
            },{
                fragment.activity.dissmisLoading()
                // noInternet gets a block that calls hasOrder(), so the order state can be queried
                // again.
                fragment.activity.noInternet {
                    fragment.hasOrder()
                }
                cancelDisposable.element?.dispose();
                fragment.activity.showToast(fragment.resources.getString(R.string.noInternet));
            })
    }
}
