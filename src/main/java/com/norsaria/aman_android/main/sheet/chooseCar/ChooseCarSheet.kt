/*
 * Shows a bottom sheet that fetches the service list, hands it to ChooseCarAdapter and lets the
 * user pick one before moving on. onViewCreated starts the fetch and builds the list; the reply
 * fills the shared data list the adapter already holds, then asks the recycler to redraw. A pick
 * goes to selectItem and sets isChoose, and the OK card goes on to nextStage only after that.
 * Token errors go to logout or tokenInvalid, while other failures toast and close the sheet.
 */
package com.norsaria.aman_android.main.sheet.chooseCar

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.sheet.upgradeProfile.model.ServicesResult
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
 * The system re-creates it (rotation, process restore) with no arguments and no one to report to,
 * so that copy closes itself.
 */
class ChooseCarSheet(
    var distance: Double? = null,
    val selectItem: (service: ServicesResult.Data.Service?) -> Unit = {},
    val nextStage: () -> Unit = {}
) :
    BottomSheetDialogFragment() {
    // Set in onAttach, before any view callback, and used for loading, toasts and resources.
    private lateinit var activity: Activity
    var disposable: Disposable? = null
    // Turns true on the first tap in the list and is never reset here, so OK works from then on.
    var isChoose = false
    override fun getTheme(): Int = R.style.BaseBottomSheetDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sheet_choose_car, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return dismiss()

        this.view!!.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        // The fetch can start before the recycler is built because its reply is delivered later on
        // the main thread, when the adapter already exists.
        loadServices()
        initRecycler()
        this.view!!.findViewById<CardView>(R.id.ok).setOnClickListener {
            if (!isChoose) {
                showToast(
                    activity,
                    activity.resources.getString(R.string.you_have_to_choose_car_type)
                )
            } else {
                // Dismissing first means the next stage starts with this sheet already closing.
                dismiss()
                nextStage()

            }
        }
    }

    // Shared by reference with the adapter, so appending here is enough for new rows to show after
    // a notify.
    var data: MutableList<ServicesResult.Data.Service>? = mutableListOf()


    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that comes after the sheet is gone has no view to fill: it is dropped, and so is
        // its loading.
        if (disposable?.isDisposed == false) dissmisLoading(activity)
        disposable?.dispose()
    }

    private fun loadServices() {
        showLoading(activity)
        hideKeyboard(activity)
        // subscribeOn(io) runs the request off the main thread; observeOn(mainThread) brings the
        // reply back so the callbacks can touch views.
        disposable = ApiService.Factory.create(activity).getServices()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged().subscribe({
                // Only a message of exactly "success" counts; anything else is read through
                // errors.global.
                if (it.message == "success") {
                    // Null entries are dropped, and a missing services list adds nothing.
                    data?.addAll(it.data?.services?.filterNotNull() ?: listOf())
                    view!!.findViewById<RecyclerView>(R.id.recycler).adapter?.notifyDataSetChanged()
                } else {
                    when {
                        // Unlike other errors, the token cases leave the sheet open and hand over
                        // to logout or tokenInvalid.
                        it.errors?.global == "token_expired" ->
                            logout(activity)
                        it.errors?.global == "token_invalid" ->
                            tokenInvalid(activity)
                        else -> {
                            showToast(
                                activity,
                                resources.getString(R.string.someError)
                            )
                            dismiss()
                        }
                    }
                }
                // The request is one-shot: every reply branch disposes it and closes the loading.
                disposable?.dispose()
                dissmisLoading(activity)
            }, {
                // A failed request, such as one with no network, shows a toast and closes both the
                // loading and the sheet.
                showToast(
                    activity,
                    activity.resources.getString(R.string.noInternet)
                )
                disposable?.dispose()
                dissmisLoading(activity)
                dismiss()
            })
    }

    companion object {
        /** [activity] is the one the sheet is shown on; the sheet takes it when attached. */
        fun getInstance(
            activity: Activity,
            distance: Double?,
            selectItem: (service: ServicesResult.Data.Service?) -> Unit,
            newStage: () -> Unit
        ): ChooseCarSheet =
            ChooseCarSheet(distance, selectItem, newStage)
    }

    // A null distance becomes 0, so the shown cost is then the initial price alone.
    private fun initRecycler() {
        val adapter = ChooseCarAdapter(
            data,
            activity,
            view!!.findViewById<TextView>(R.id.textView4),
            distance ?: 0.0
        ) {
            // Reports the pick to the caller first, then unlocks the OK card.
            selectItem(it)
            isChoose = true
        }
        view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
        view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    override fun onAttach(base: Context) {
        // Taken before super so it is ready for every later callback.
        activity = requireActivity()
        // The context passed up is the one returned by LocaleManager.setLocale, not the raw base.
        super.onAttach(LocaleManager(base).setLocale(base)!!)
    }
}
