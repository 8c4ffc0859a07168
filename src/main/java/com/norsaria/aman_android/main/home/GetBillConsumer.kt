/*
 * Handles a customer bill response, first disposing the fragment's getBillDisposable. On a
 * case-insensitive "success" it shows the bill details dialog on the UI thread, and the dialog's
 * callback runs funComplete. Otherwise errors.global goes to NorsariaConfigUtil.checkMessage with
 * a no-internet toast as its block, and funComplete runs at once. The loading indicator is hidden
 * in both cases.
 */
package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.home.model.CustomerBillResult
import com.norsaria.aman_android.utils.NorsariaConfigUtil
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.showDetailsDialog
import com.norsaria.aman_android.utils.showToast
import io.reactivex.functions.Consumer

class GetBillConsumer(private val fragment : MainFragment,private val funComplete : () -> Unit) : Consumer<CustomerBillResult> {
    override fun accept(it: CustomerBillResult) {
        fragment.getBillDisposable?.dispose()
        if (it.message.equals("success", true)) {
            fragment.activity.runOnUiThread {
                fragment.activity?.let { it1 -> it1.showDetailsDialog(it) {
                    funComplete()
                } }
            }
        } else {
            NorsariaConfigUtil.checkMessage(fragment.activity,
                it.errors?.global
            ) {
                fragment.activity.showToast(fragment.resources.getString(R.string.noInternet));
            }
            funComplete()
        }
        fragment.activity.dissmisLoading();
    }
}
