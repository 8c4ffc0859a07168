/*
 * Fetches the complaint reasons once when the view is first created and appends them to a list
 * that the adapter reads in place. A loading overlay covers the host activity from the request
 * until the reply or the error arrives. A tapped reason, the cancel button and the close button
 * each dismiss the sheet, but only the first two report to selectItem. The host activity is
 * captured on attach and is used for the API client, the overlay and toasts.
 */
package com.norsaria.aman_android.main.sheet.suspendOrder

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.sheet.suspendOrder.model.ComplaintReasonsModel
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Shows complaint reasons and passes the chosen key, or "0" on cancel, to selectItem. The system
 * re-creates it (rotation, process restore) with no arguments and no one to report to, so that
 * copy closes itself.
 */
class SuspendOrderSheet(val selectItem: (String?) -> Unit = {}) : BottomSheetDialogFragment() {
    companion object {
        /** [activity] is the one the sheet is shown on; the sheet takes it when attached. */
        fun getInstance(activity: Activity, selectItem: (String?) -> Unit): SuspendOrderSheet {
            return SuspendOrderSheet(selectItem)
        }
    }

    private lateinit var activity: Activity

    override fun getTheme(): Int {

        return R.style.BaseBottomSheetDialog
    }

    override fun onAttach(context: Context) {
        // This is lateinit, so any use of activity before onAttach throws.
        activity = requireActivity()
        super.onAttach((LocaleManager(context).setLocale(context)!!))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The theme passed here is the one returned by getTheme.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_suspend_order, container, false);


    }


    var disposable: Disposable? = null
    var data: MutableList<ComplaintReasonsModel.Data.ComplaintReason>? = mutableListOf()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // It returns before the listeners, the request and the adapter are set up.
        if (savedInstanceState != null) return dismiss()
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        // The reply is delivered on the main thread after this callback returns, so initRecycler
        // below has already set the adapter before any data arrives.
        loadData()

        this.initRecycler()

        requireView().findViewById<RelativeLayout>(R.id.cancel).setOnClickListener {
            dismiss()
            // Cancel dismisses first and then reports "0", while a row tap reports first and then
            // dismisses.
            selectItem("0")

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that comes after the sheet is gone has no view to fill: it is dropped, and so is
        // its loading.
        if (disposable?.isDisposed == false) activity.dissmisLoading()
        disposable?.dispose()
    }

    private fun loadData() {
        activity.showLoading()
        activity.hideKeyboard()
        // The request runs on the IO scheduler and its result is handled on the main thread.
        disposable = ApiService.Factory.create(activity).getComplaintReasons()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).distinctUntilChanged()
                .subscribe({ dataModel: ComplaintReasonsModel ->
                    when {
                        dataModel.message == "success" -> {
                            // This appends to the same list instance the adapter holds, so
                            // notifyDataSetChanged shows the new rows. A null reasons list adds
                            // nothing.
                            data?.addAll(dataModel.data?.complaint_reasons ?: mutableListOf())

                            requireView().findViewById<RecyclerView>(R.id.recycler).adapter?.notifyDataSetChanged()

                        }
                        // The two token branches hand off to the activity and leave the sheet
                        // open. Only the fallback branch dismisses it.
                        dataModel.errors?.global == "token_expired" -> activity.logout()
                        dataModel.errors?.global == "token_invalid" -> activity.tokenInvalid()
                        else -> {
                            activity.showToast(resources.getString(R.string.someError))
                            dismiss()
                        }
                    }
                    // Disposing after the single reply means onDestroyView sees it as disposed and
                    // does not dismiss the loading a second time.
                    disposable?.dispose()
                    activity.dissmisLoading()
                }, { throwable: Throwable? ->
                    activity.showToast(activity.resources.getString(R.string.noInternet))
                    disposable?.dispose()
                    activity.dissmisLoading()
                    dismiss()

                })
    }

    private fun initRecycler() {
        // A row tap passes the reason's key on and then closes the sheet.
        val adapter = SuspendOrderAdapter(data, activity) {
            selectItem(it)

            dismiss()
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator();

        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter


    }
}
