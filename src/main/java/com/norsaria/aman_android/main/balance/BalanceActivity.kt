/*
 * Lists the account's transactions by appending each fetched page to data, the same list handed to
 * BalancesAdapter, and then refreshing the adapter. onCreate sets up the recycler before the first
 * load. Each later page is requested from RecyclerScroller's callback while canLoadMore holds,
 * with currentPage raised first. Every reply ends by disposing the subscription and dismissing the
 * loading. A network error or an unrecognised server error closes the screen.
 */
package com.norsaria.aman_android.main.balance

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.balance.model.TransactionResult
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
import kotlinx.android.synthetic.main.activity_balance.*

/**
 * The account's transactions, a page at a time, in BalancesAdapter.
 */
class BalanceActivity : AppCompatActivity() {

    // True only while the last page had more_data_available equal to "1"; it gates the next page.
    var canLoadMore = false
    var disposable: Disposable? = null
    // Only grows: pages are appended in arrival order and the list is never cleared.
    var data: MutableList<TransactionResult.Data.Transaction> = ArrayList()
    // Starts at 1 and is raised before each further load, so the first scroll-triggered request
    // asks for page 2.
    var currentPage = 1

    // Wraps the base context with the locale chosen by LocaleManager before resources are loaded.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance)
        back.setOnClickListener { finish() }
        initRecycler()
        loadData()
    }

    // Builds the URL from BaseApi.url plus the page number, for example BaseApi.url +
    // "payments?page=2" for the second page.
    private fun loadData() {
        showLoading(this)
        hideKeyboard(this)
        disposable = ApiService.create(this).get_payments(BaseApi.url + "payments?page=" + currentPage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({
                if (it.message == "success") {
                    // Any other value, null included, stops further paging until the activity is
                    // recreated.
                    canLoadMore = it.data?.more_data_available == "1"
                    // A null transactions list appends nothing, leaving the existing rows in
                    // place.
                    data.addAll(it.data?.transactions ?: ArrayList())
                    // The empty-state text is hidden once some transactions exist.
                    if (data.isNotEmpty()) {
                        text.visibility = View.GONE
                        recycler.visibility = View.VISIBLE
                    }
                    recycler.adapter?.notifyDataSetChanged()
                } else if (it.errors?.global == "token_expired") {
                    logout(this)
                } else if (it.errors?.global == "token_invalid") {
                    tokenInvalid(this)
                } else {
                    showToast(this, resources.getString(R.string.someError))
                    // An unrecognised error closes the screen rather than leaving it partly
                    // loaded.
                    finish()
                }
                // The subscription is one-shot; disposable is reassigned on the next loadData.
                disposable?.dispose()
                dissmisLoading(this)
            }, {
                disposable?.dispose()
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))
                // A failed request on any page, not just the first, closes the activity.
                finish()
            })
    }

    private fun initRecycler() {
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = BalancesAdapter(this, data)
        // Only the third argument is used, as the load-more callback; the first two are passed as
        // null.
        recycler.setOnScrollListener(RecyclerScroller(null, null, {
            if (canLoadMore) {
                currentPage++
                loadData()
            }
        }))
    }
}
