/*
 * Deletes one saved address through the API and reflects the result in OrderActivity. invoke hides
 * the keyboard, shows a loader, runs the request on the IO scheduler and handles the reply on the
 * main thread. Both the success and error callbacks dispose the subscription held in
 * activity.disposable and dismiss the loader before doing anything else. On success the address is
 * taken out of savedPlaces and otherPlaces, and both address lists are redrawn.
 */
package com.norsaria.aman_android.main.order

import androidx.recyclerview.widget.RecyclerView
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.address.model.AddressResult
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers.io

class DeleteAddressAction (private val activity: OrderActivity , private val address : AddressResult.Data.Addresse?) : ()-> Unit {

    override fun invoke() {
        hideKeyboard(activity)
        showLoading(activity)

        // A null address still sends the request, with an empty id.
        activity.disposable = ApiService.create(activity).deleteAddress(address?.address_id ?: "")
            .subscribeOn(io())
            .observeOn(mainThread())
            .distinctUntilChanged()
            .subscribe({

                activity.disposable?.dispose()
                dissmisLoading(activity)

                // Only the exact message "success" counts as a success, and a null message goes to
                // the error branch.
                if (it.message.equals("success")){

                    showToast(activity,activity.resources.getString(R.string.deleteAddressSuccessfully), ToastableType.Success)

                    address?.let { activity.savedPlaces?.remove(it) }
                    address?.let { activity.otherPlaces?.remove(it) }

                    // Both recyclers are refreshed because the address is removed from both
                    // collections.
                    activity.findViewById<RecyclerView>(R.id.recycler1).adapter?.notifyDataSetChanged()
                    activity.findViewById<RecyclerView>(R.id.recycler2).adapter?.notifyDataSetChanged()

                }else{

                    if (it.errors?.global.equals("token_expired"))
                        logout(activity)
                    else if (it.errors?.global.equals("token_invalid"))
                        tokenInvalid(activity)

                    else
                        showToast(activity,activity.resources.getString(R.string.someError))

                }

            },{

                // Any stream failure, whatever its cause, is reported as no internet.
                activity.disposable?.dispose()
                dissmisLoading(activity)
                showToast(activity,activity.resources.getString(R.string.noInternet))

            })
    }


}
