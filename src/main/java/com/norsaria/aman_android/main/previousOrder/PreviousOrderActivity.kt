/*
 * Lists the user's orders of one type, read from the intent, by loading numbered pages from the
 * server and appending them to one shared list. A scroll callback asks for the next page while the
 * server reports more. A swipe refresh and the complaint event both cancel any pending request,
 * empty the list and reload from page 1. The provider-start event closes the screen. initRecycler
 * must run before loadData, because the adapter holds the same list instance that each response
 * fills.
 */
package com.norsaria.aman_android.main.previousOrder

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.norsaria.aman_android.Events
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.order.model.OrderResult
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.RecyclerScroller
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_previous_order.*

class PreviousOrderActivity : AppCompatActivity() {

    // Set only from the server's more_orders_available being "1". It is set back to false on every
    // reset, so scrolling during a reload does not ask for page 2 too early.
    var canLoadMore = false
    var disposable: Disposable? = null
    // The adapter keeps this exact instance, so the list is only cleared and appended to, never
    // replaced. notifyDataSetChanged then makes the changes visible.
    var data: MutableList<OrderResult.Data.Order>? = ArrayList()
    // The server's page numbers start at 1. Every reset sets this back to 1.
    var currentPage = 1
    var type = "finished"
    var isSchedule = false
    override fun attachBaseContext(base: Context) {
        val localeManager = LocaleManager(base)
        super.attachBaseContext(localeManager.setLocale(base))
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_previous_order)
        type = intent.getStringExtra("Data")
        // Only "scheduled" changes the header and turns on the adapter's schedule mode. Any other
        // value only changes the type in the request.
        if (type == "scheduled") {
            header_title.text = resources.getString(R.string.scheduled_order)
            isSchedule = true
        }

        back.setOnClickListener { finish() }
        initRecycler()
        loadData()
        swipe.setOnRefreshListener {
            // A page still pending would be appended to the emptied list.
            disposable?.dispose()
            data?.clear()
            recycler.adapter?.notifyDataSetChanged()
            currentPage = 1
            canLoadMore = false
            recycler.smoothScrollToPosition(0)
            loadData()
            // The refresh spinner is turned off at once. The loading indicator shown by loadData
            // covers the request instead.
            swipe.isRefreshing = false

        }
        // Ends the earlier subscription before a new one is stored in the same field.
        if (ComplaintHasArisenDisposable != null) {
            ComplaintHasArisenDisposable!!.dispose()
        }

        // distinctUntilChanged drops an event equal to the one just before it, so a repeated
        // identical complaint event does not reload twice.
        ComplaintHasArisenDisposable = Events.eventComplaintHasArisen()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                runOnUiThread {
                    disposable?.dispose()
                    data?.clear()
                    recycler.adapter?.notifyDataSetChanged()
                    currentPage = 1
                    canLoadMore = false
                    recycler.smoothScrollToPosition(0)
                    loadData()
                    swipe.isRefreshing = false
                }
            }, { e: Throwable? ->
                // errors are ignored
            } )


        this.provider_start_orderDisposable?.dispose()
        // Any provider-start event closes this screen.
        this.provider_start_orderDisposable = Events.event_provider_start_order()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe(
                { event: Any? -> finish() },
                { e: Throwable? ->
                    // errors are ignored
                }
            )

    }
    private var provider_start_orderDisposable: Disposable? = null
    private var ComplaintHasArisenDisposable: Disposable? = null

    override fun onDestroy() {
        // The event subscriptions and a pending request end with the screen they update.
        ComplaintHasArisenDisposable?.dispose()
        provider_start_orderDisposable?.dispose()
        disposable?.dispose()
        super.onDestroy()
    }

    private fun loadData() {
        showLoading(this@PreviousOrderActivity!!)
        hideKeyboard(this@PreviousOrderActivity!!)
        // For example, type "finished" on page 2 requests
        // "${BaseApi.url}orders?type=finished&page=2". The subscription is kept so that a reset or
        // onDestroy can cancel it.
        disposable = ApiService.create(this@PreviousOrderActivity).getOrders("${BaseApi.url}orders?type=$type&page=$currentPage")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                // Only a message of exactly "success" appends the page. A missing orders list
                // appends nothing.
                if (it.message != null && it.message.equals("success")) {
                    this@PreviousOrderActivity.canLoadMore =
                            it.data?.more_orders_available == "1"
                    data?.addAll(it.data?.orders ?: ArrayList())
                    // The empty-state text is hidden once the list has items. It is not shown
                    // again here, even after a reset empties the list.
                    if (!data.isNullOrEmpty()){
                        text.visibility = View.GONE
                        recycler.visibility = View.VISIBLE
                    }
                    recycler.adapter?.notifyDataSetChanged()
                } else if (it.errors?.global != null && it.errors.global.equals("token_expired")) {
                    logout(this@PreviousOrderActivity)
                }else if (it.errors?.global != null && it.errors.global.equals("token_invalid")) {
                   tokenInvalid(this@PreviousOrderActivity)
                } else {
                    showToast(this@PreviousOrderActivity, resources.getString(R.string.someError))
                    this@PreviousOrderActivity.finish()
                }
                // The request is finished either way, so its subscription is released and the
                // loading indicator removed.
                disposable?.dispose()
                dissmisLoading(this@PreviousOrderActivity)
            },
                {
                    // A transport failure is reported as no internet and closes the screen.
                    disposable?.dispose()
                    dissmisLoading(this@PreviousOrderActivity)
                    showToast(this@PreviousOrderActivity, resources.getString(R.string.noInternet))
                    finish()
                })
    }

    private fun initRecycler() {
        val adapter = OrderAdapter(data, this@PreviousOrderActivity, isSchedule)
        recycler.layoutManager = LinearLayoutManager(this@PreviousOrderActivity)
        recycler.adapter = adapter
        recycler.itemAnimator = DefaultItemAnimator()
        // The page number goes up only while the server has reported more orders. Otherwise the
        // callback does nothing.
        recycler.setOnScrollListener(RecyclerScroller(null, null, {
            if (canLoadMore) {
                currentPage++
                loadData()
            }
        }))
    }

}
