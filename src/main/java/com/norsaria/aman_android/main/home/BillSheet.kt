/*
 * Fills a bottom sheet from the bill held in the companion imageModel and posts a rating for that
 * bill's service provider. UI work such as loading, toasts and logout goes through the activity
 * passed in, not through the fragment's own host. callback is the only way the caller learns the
 * outcome: true comes from a successful rating, and false comes from the close button or a cancel.
 * Only the rate button sends a request, and its subscription is kept in disposable.
 */
package com.norsaria.aman_android.main.home

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.home.model.CustomerBillResult
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Shows the bill in imageModel and rates its provider. callback gets true once the rating is
 * sent, false when the sheet is closed.
 */
class BillSheet(private val activity: Activity, val callback: (Boolean) -> Unit) : BottomSheetDialogFragment() {
    /**
     * As a companion property this is one value shared by every BillSheet, and onViewCreated reads
     * whatever it holds at that moment.
     */
    companion object {
        // Set by the caller before the sheet is shown.
        var imageModel: CustomerBillResult? = null
    }

    var disposable: Disposable? = null

    /**
     * Supplies the style that onCreateDialog passes to BottomSheetDialog.
     */
    override fun getTheme(): Int = R.style.BaseBottomSheetDialog

    override fun onAttach(context: Context) {
        // The !! throws if LocaleManager returns no context.
        super.onAttach(LocaleManager(context).setLocale(context)!!)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    /**
     * Runs on back press or an outside tap. dismiss() does not trigger it, so the close button
     * reports false only through its own call.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_bill, container, false)
    }

    /**
     * With no bill, every field is set to null and shows empty, and rate still sends empty ids.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bill = imageModel?.data?.bill
        view.findViewById<TextView>(R.id.provider_name).text = bill?.service_provider?.name
        view.findViewById<TextView>(R.id.car_type).text = bill?.car_type?.name
        view.findViewById<TextView>(R.id.payment_amount).text = bill?.payment_amount
        view.findViewById<TextView>(R.id.payment_method).text = bill?.payment_method
        view.findViewById<TextView>(R.id.kilometers_travelled).text = bill?.kilometers_travelled
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
            callback(false)
        }
        // The star value is truncated to a whole number, so 3.5 stars is sent as "3". Notes are
        // trimmed first.
        view.findViewById<Button>(R.id.rate).setOnClickListener {
            rate(
                bill,
                view.findViewById<RatingBar>(R.id.rating).rating.toInt().toString(),
                view.findViewById<EditText>(R.id.notes).text.toString().trim()
            )
        }
    }

    /**
     * Missing provider or bill ids are sent as empty strings rather than stopping the request.
     */
    private fun rate(bill: CustomerBillResult.Data.Bill?, rating: String, notes: String) {
        activity.showLoading()
        disposable = ApiService.create(activity)
            .ratings(bill?.service_provider?.id ?: "", rating, bill?.bill_id ?: "", notes)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({
                // message is checked first, so a "success" reply wins even if errors is also
                // present.
                when {
                    it.message == "success" -> {
                        activity.showToast(activity.resources.getString(R.string.ratingSent), ToastableType.Success)
                        // The caller is told before dismiss(), while the fragment is still
                        // attached.
                        callback(true)
                        dismiss()
                    }
                    // Token failures hand off to logout or tokenInvalid without dismissing the
                    // sheet or calling callback.
                    it.errors?.global == "token_expired" -> activity.logout()
                    it.errors?.global == "token_invalid" -> activity.tokenInvalid()
                    else -> activity.showToast(activity.resources.getString(R.string.someError))
                }
                // Runs after every branch above, so loading is always hidden once the server
                // answers.
                disposable?.dispose()
                activity.dissmisLoading()
            }, {
                // On a network error the sheet stays open, so the user can press rate again.
                activity.showToast(activity.resources.getString(R.string.noInternet))
                disposable?.dispose()
                activity.dissmisLoading()
            })
    }
}
