/*
 * Shows the user's coupons page by page and lets them add a coupon by its code. The data list is
 * shared with CouponAdapter, so fetchCoupons and addNew both append to it on the main thread and
 * then notify the adapter. currentPage and canLoadMore carry the paging state from one
 * fetchCoupons call to the scroll callback that asks for the next. A network failure in either
 * request shows a toast and closes the screen.
 */
package com.norsaria.aman_android.main.coupons

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.coupons.model.CouponsResult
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

import kotlinx.android.synthetic.main.activity_coupons.*

class CouponsActivity : AppCompatActivity() {

    // Holds the running page request so that its callbacks and onDestroy can dispose it.
    var disposable: Disposable? = null
    // This same instance is handed to the adapter in initRecycler, so replacing it instead of
    // changing it in place would leave the adapter showing the old list.
    var data: MutableList<CouponsResult.Data.Coupon?>? = arrayListOf()
    // Set from each page's more_coupons_available flag, and only "1" allows another page.
    private var canLoadMore: Boolean = false
    private var currentPage = 1

    // Wraps the base context through LocaleManager so that resources load in the locale it sets.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupons)

        back.setOnClickListener { finish() }

        // initRecycler runs before the first fetch because the fetch callback reaches the adapter
        // through recycler.
        initRecycler()

        fetchCoupons()

        add_new.setOnClickListener {
            // A code made only of whitespace counts as empty, so no request is sent and a toast
            // asks for a code.
            if (code_text.text.toString().trim().isEmpty()) {
                showToast(
                    this,
                    resources.getString(R.string.code_is_require)
                )
                return@setOnClickListener
            }
            addNew()
        }
    }

    private fun addNew() {
        // Local to this call, so each add request has its own handle; the callbacks read it only
        // after subscribe has assigned it.
        var addDisposable: Disposable? = null
        showLoading(this)
        hideKeyboard(this)
        addDisposable = ApiService
            .Factory.create(this)
            .addCoupon(code_text.text.toString().trim())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                // On success the returned coupon goes to the end of the list, and the empty-state
                // view is hidden because the list now has an entry.
                if (it.message == "success") {
                    data?.add(it.data?.coupon)
                    no_data.visibility = View.GONE
                    recycler.visibility = View.VISIBLE
                    recycler.adapter?.notifyDataSetChanged()
                    code_text.text.clear()
                } else {
                    // Server errors are matched by their global code: an expired token logs out,
                    // an invalid token goes to tokenInvalid, and a known coupon or length error
                    // shows its own string. Any other validation code shows nothing, and any other
                    // global code shows a generic error.
                    if (it?.errors?.global == "token_expired") {
                        logout(this)
                    } else if (it?.errors?.global == "token_invalid") {
                        tokenInvalid(this)
                    } else if (it?.errors?.global == "this_coupon_is_either_invalid_or_no_longer_available") {
                        showToast(
                            this,
                            resources.getString(R.string.this_coupon_is_either_invalid_or_no_longer_available)
                        )
                    } else if (it?.errors?.global == "validation_error") {
                        if (it?.errors?.code == "the_number_of_characters_is_less_than_allowed") {
                            showToast(
                                this,
                                resources.getString(R.string.the_number_of_characters_is_less_than_allowed)
                            )
                        } else if (it?.errors?.code == "the_number_of_characters_is_more_than_allowed") {
                            showToast(
                                this,
                                resources.getString(R.string.the_number_of_characters_is_more_than_allowed)
                            )
                        }
                    } else {
                        showToast(
                            this,
                            resources.getString(R.string.someError)
                        )
                    }
                }
                addDisposable?.dispose()
                dissmisLoading(this)
            }, {
                addDisposable?.dispose()
                dissmisLoading(this)
                showToast(
                    this,
                    resources.getString(R.string.noInternet)
                )
                finish()
            })
    }

    private fun fetchCoupons() {
        showLoading(this)
        hideKeyboard(this)
        disposable = ApiService
            .Factory.create(this)
            .getCoupons(BaseApi.url + "coupons?page=" + currentPage)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                if (it.message == "success") {
                    // A flag of "1" lets the scroll callback load one more page, while "0" or a
                    // missing flag stops paging.
                    canLoadMore = (it.data?.more_coupons_available == "1")
                    // Pages are appended, so after pages 1 and 2 the list holds both in order; a
                    // missing coupons list adds nothing.
                    data?.addAll(it.data?.coupons ?: arrayListOf())
                    // This code only ever hides the empty-state view, so its first visibility
                    // comes from the layout.
                    if (data?.isNotEmpty() == true) {
                        no_data.visibility = View.GONE
                        recycler.visibility = View.VISIBLE
                    }
                    recycler.adapter?.notifyDataSetChanged()
                } else {
                    if (it?.errors?.global == "token_expired") {
                        logout(this)
                    } else if (it?.errors?.global == "token_invalid") {
                        tokenInvalid(this)
                    } else {
                        showToast(
                            this,
                            resources.getString(R.string.someError)
                        )
                        finish()
                    }
                }
                disposable?.dispose()
                dissmisLoading(this)
            }, {
                disposable?.dispose()
                dissmisLoading(this)
                showToast(
                    this,
                    resources.getString(R.string.noInternet)
                )
                finish()
            })
    }

    override fun onDestroy() {
        // A page still pending would answer a screen that is gone.
        disposable?.dispose()
        super.onDestroy()
    }

    private fun initRecycler() {
        // The adapter shares the data list; with select mode off, each row's image stays hidden
        // and the tap callback does nothing.
        val adapter = CouponAdapter(
            data,
            this,
            false,
            {

            }
        )

        recycler.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )

        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter

        // When RecyclerScroller invokes this callback and the last page reported more coupons, the
        // page number is raised and the next page is fetched and appended; while canLoadMore is
        // false the call does nothing.
        recycler.setOnScrollListener(RecyclerScroller(null, null, {
            if (canLoadMore) {
                currentPage++
                fetchCoupons()

            }
        })
        )
    }
}
