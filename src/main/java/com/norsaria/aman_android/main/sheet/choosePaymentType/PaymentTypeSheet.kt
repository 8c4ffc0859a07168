/*
 * Shows a bottom sheet where the user picks cash or credit card payment and picks or redeems a
 * coupon, reporting each choice to the caller through the three constructor callbacks.
 * onViewCreated starts the first coupon page request, builds the list over the shared data list
 * and makes cash the default. Coupon pages and redeemed coupons are fetched with RxJava on the io
 * scheduler and handled on the main thread, where each success appends to data and refreshes the
 * adapter. The OK button dismisses the sheet and then runs nextStage, and onDestroyView disposes
 * any request still pending.
 */
package com.norsaria.aman_android.main.sheet.choosePaymentType

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.coupons.CouponAdapter
import com.norsaria.aman_android.main.coupons.model.AddCouponResult
import com.norsaria.aman_android.main.coupons.model.CouponsResult
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.RecyclerScroller

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The system re-creates it (rotation, process restore) with no arguments and no one to report to,
 * so that copy closes itself.
 */
class PaymentTypeSheet(
    val selectItem: (String) -> Unit = {},
    val selectCoupon: (CouponsResult.Data.Coupon?) -> Unit = {},
    val nextStage: () -> Unit = {}
) : BottomSheetDialogFragment() {
    // Captured in onAttach before super is called, and used for every toast, loading indicator,
    // keyboard call, API factory and finish in this class.
    private lateinit var activity: Activity
    // The pending coupon page request; it is disposed when its reply arrives and again in
    // onDestroyView.
    var disposable: Disposable? = null
    private var addDisposable: Disposable? = null
    // The same list instance is handed to CouponAdapter, so appending here and calling
    // notifyDataSetChanged is how the list updates; entries may be null, since addNew appends
    // result.data?.coupon as it is.
    var data: MutableList<CouponsResult.Data.Coupon?>? = ArrayList()
    // A 1-based page number that goes into the query string; the scroll callback raises it by one
    // before each further load.
    private var currentPage = 1
    var paymentType: String = ""

    // The base context is wrapped by LocaleManager so that resources the sheet loads follow the
    // app's locale.
    override fun onAttach(base: Context) {
        activity = requireActivity()
        super.onAttach(LocaleManager(base).setLocale(base)!!)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sheet_payment_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning here also skips all listener wiring and loading, so the re-created copy sends
        // no request.
        if (savedInstanceState != null) return dismiss()
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }


        // The reply is delivered on the main thread and so cannot run until this method returns,
        // which means the recycler already has its adapter by the time loadCoupons fills data.
        loadCoupons()
        initRecycler()
        view.findViewById<CardView>(R.id.ok).setOnClickListener {
            // paymentType is never empty once chooseType has run, so this toast covers only the
            // time before that.
            if (paymentType.isEmpty()) {
                activity.showToast(
                    activity.resources.getString(R.string.you_have_to_choose_payment_type)
                )
            } else {
                dismiss()
                nextStage()
            }
        }
        // Only a non-empty code field starts a redeem request; otherwise a toast asks for a code.
        view.findViewById<ImageView>(R.id.add_new).setOnClickListener {
            if (view.findViewById<EditText>(R.id.code_text).text.isNullOrEmpty()) {
                activity.showToast(resources.getString(R.string.code_is_require))
            } else {
                addNew()
            }
        }
        // Because chooseType reports "cash" straight away, the caller has a payment type even if
        // the user never taps a card.
        chooseType()
    }

    override fun onStart() {
        super.onStart()

        // Stretch the sheet to full height
        val dialog: Dialog? = getDialog()
        val bottomSheet: View?
        if (dialog != null) {
            bottomSheet = dialog.findViewById(R.id.design_bottom_sheet)
            bottomSheet!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else
            bottomSheet = null


        // Once laid out, peek at the full content height and clear the container background
        val sheetView = view
        // post runs after layout, when measuredHeight is no longer 0.
        sheetView?.post {
            val parent = sheetView.parent as View?
            val bottomSheetBehavior =
                (parent?.layoutParams as CoordinatorLayout.LayoutParams?)?.behavior as BottomSheetBehavior<View>
            // Peeking at the full measured height makes the sheet open fully expanded; content
            // measuring 1200 px peeks at 1200 px.
            bottomSheetBehavior.setPeekHeight(sheetView.measuredHeight)

            (bottomSheet?.parent as View?)?.setBackgroundColor(Color.TRANSPARENT)
        }

    }

    companion object {
        /**
         * newStage becomes the nextStage callback, which runs after the sheet is dismissed.
         * [activity] is the one the sheet is shown on; the sheet takes it when attached.
         */
        fun getInstance(
            activity: Activity,
            selectItem: (String) -> Unit,
            selectCoupon: (CouponsResult.Data.Coupon?) -> Unit,
            newStage: () -> Unit
        ) = PaymentTypeSheet(selectItem, selectCoupon, newStage)
    }

    // Each card swaps the two icons so that the chosen card shows f8 and the other shows f3, then
    // records and reports the new type; tapping the card that is already chosen does nothing.
    private fun chooseType() {
        paymentType = "cash"
        selectItem("cash")
        view?.findViewById<CardView>(R.id.pay_cash)!!.setOnClickListener {
            if (paymentType.isEmpty() || paymentType != "cash") {
                view?.findViewById<ImageView>(R.id.pay_cash_image)!!.setImageDrawable(
                    activity.resources.getDrawable(
                        R.drawable.f8
                    )
                )
                view?.findViewById<ImageView>(R.id.credit_image)!!.setImageDrawable(
                    activity.resources.getDrawable(
                        R.drawable.f3
                    )
                )
                // paymentType holds either "cash" or "credit_card"; these same strings are what
                // selectItem receives.
                paymentType = "cash"
                selectItem("cash")

            }
        }
        view?.findViewById<CardView>(R.id.credit)!!.setOnClickListener {
            if (paymentType.isEmpty() || paymentType != "credit_card") {
                view?.findViewById<ImageView>(R.id.pay_cash_image)!!.setImageDrawable(
                    activity.resources.getDrawable(
                        R.drawable.f3
                    )
                )
                view?.findViewById<ImageView>(R.id.credit_image)!!.setImageDrawable(
                    activity.resources.getDrawable(
                        R.drawable.f8
                    )
                )
                paymentType = "credit_card"
                selectItem("credit_card")

            }
        }
    }

    // Sends the trimmed code, and on success appends the returned coupon to data and clears the
    // field. Server error keys become localized toasts, while an expired token logs out and an
    // invalid one goes to tokenInvalid.
    private fun addNew() {
        val code = view!!.findViewById<EditText>(R.id.code_text).text.toString().trim()
        activity.showLoading()
        activity.hideKeyboard()
        // subscribeOn affects the upstream wherever it is placed, so the request runs on io while
        // observeOn brings the result back to the main thread.
        addDisposable = ApiService.Factory.create(activity).addCoupon(code)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result: AddCouponResult ->
                if (result.message == "success") {
                    data?.add(result.data?.coupon)
                    view?.findViewById<EditText>(R.id.code_text)?.text?.clear()
                    // The list shows the redeemed coupon, so it can be chosen.
                    view?.findViewById<TextView>(R.id.no_data)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.recycler)?.visibility = View.VISIBLE
                    view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()
                } else {
                    if (result.errors?.global == "token_expired")
                        activity.logout()
                    else if (result.errors?.global == "token_invalid")
                        activity.tokenInvalid()
                    else if (result.errors?.global == "this_coupon_is_either_invalid_or_no_longer_available") {
                        activity.showToast(
                            resources.getString(R.string.this_coupon_is_either_invalid_or_no_longer_available)
                        )
                    } else if (result.errors?.global == "validation_error") {
                        if (result.errors?.code == "the_number_of_characters_is_less_than_allowed")
                            activity.showToast(
                                resources.getString(R.string.the_number_of_characters_is_less_than_allowed)
                            )
                        else if (result.errors?.code == "the_number_of_characters_is_more_than_allowed")
                            activity.showToast(
                                resources.getString(R.string.the_number_of_characters_is_more_than_allowed)
                            )
                    } else activity.showToast(resources.getString(R.string.someError))
                }
                // Both the success and the error path end by disposing and hiding the loading, so
                // onDestroyView finds the request finished.
                addDisposable?.dispose()
                activity.dissmisLoading()
            }, { e: Throwable ->
                addDisposable?.dispose()
                activity.dissmisLoading()
                activity.showToast(resources.getString(R.string.noInternet))
                // A network failure closes the host activity as well as showing the toast.
                activity.finish()
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Replies that come after the sheet is gone have no view to fill: they are dropped, and so
        // is their loading.
        if (disposable?.isDisposed == false || addDisposable?.isDisposed == false) activity.dissmisLoading()
        disposable?.dispose()
        addDisposable?.dispose()
    }

    // Stays false until a page reply says more exist, so scrolling before the first reply loads
    // nothing.
    private var canLoadMore = false
    // Fetches page currentPage and appends its coupons to data. On an expired or invalid token it
    // hands off to logout or tokenInvalid, and on any other error or a network failure it shows a
    // toast and finishes the activity.
    private fun loadCoupons() {
        activity.showLoading()
        activity.hideKeyboard()
        disposable = ApiService.Factory.create(activity)
            .getCoupons("${BaseApi.url}coupons?page=$currentPage")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result: CouponsResult ->
                if (result.message == "success") {
                    // Only the exact string "1" allows another page; "0" or a missing field stops
                    // paging.
                    canLoadMore = result.data?.more_coupons_available == "1"
                    // A missing coupons list appends nothing.
                    data?.addAll(result.data?.coupons ?: ArrayList())
                    // no_data stays visible while both the earlier pages and this one are empty.
                    if (!data.isNullOrEmpty()) {
                        view?.findViewById<TextView>(R.id.no_data)!!.visibility = View.GONE
                        view?.findViewById<RecyclerView>(R.id.recycler)!!.visibility = View.VISIBLE

                    }
                    view?.findViewById<RecyclerView>(R.id.recycler)!!.adapter?.notifyDataSetChanged()
                } else {
                    if (result.errors?.global == "token_expired")
                        activity.logout()
                    else if (result.errors?.global == "token_invalid")
                        activity.tokenInvalid()
                    else {
                        activity.showToast(resources.getString(R.string.someError))
                        activity.finish()
                    }
                }
                disposable?.dispose()
                activity.dissmisLoading()
            }, { e: Throwable ->
                disposable?.dispose()
                activity.dissmisLoading()
                activity.showToast(resources.getString(R.string.noInternet))
                activity.finish()

            })
    }

    // Builds the list over the shared data list. The selection callback reports the tapped coupon,
    // clears choose on every entry, then sets it on the first entry whose coupon_id equals the
    // tapped one's; tapping coupon 7 leaves only that entry marked.
    private fun initRecycler() {
        val adapter = CouponAdapter(
            data,
            activity,
            true
        ) { coupon ->
            selectCoupon(coupon)
            data?.forEach {
                it?.choose = false
            }
            data?.firstOrNull { it?.coupon_id == coupon?.coupon_id }?.choose = true
            view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()

        }
        view?.findViewById<RecyclerView>(R.id.recycler)!!.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.recycler)!!.itemAnimator = DefaultItemAnimator()
        view?.findViewById<RecyclerView>(R.id.recycler)!!.adapter = adapter
        // Whenever RecyclerScroller calls back and the last reply allowed more, the next page
        // number is requested and its coupons are appended below the loaded ones.
        view?.findViewById<RecyclerView>(R.id.recycler)!!.setOnScrollListener(
            RecyclerScroller(null, null) { currentItem ->
                if (canLoadMore) {
                    currentPage += 1
                    loadCoupons()
                }
            })


    }

    // onCreateDialog passes this style to BottomSheetDialog through theme.
    override fun getTheme() = R.style.BaseBottomSheetDialog


}
