/*
 * Shows the user's addresses in two lists fetched page by page from the addresses endpoint:
 * recycler1 holds every address whose type is not OTHER, and recycler2 holds the OTHER ones.
 * onResume empties both lists and requests page 1. Each later page is requested when either list's
 * scroll listener fires while the last reply said more were available, and its items are appended
 * to the same two lists the adapters hold. Adding and editing open AddAddressActivity with request
 * code 5, and the address it returns as JSON replaces any entry with the same address_id. Deleting
 * first asks for confirmation in a dialog, then calls the delete endpoint and removes the item
 * locally.
 */
package com.norsaria.aman_android.main.address

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.address.add.AddAddressActivity
import com.norsaria.aman_android.main.address.model.AddressResult
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.RecyclerScroller
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_address_list.*

class AddressListActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with the one LocaleManager returns, so resources are loaded
        // through it before any view is built.
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    // Holds only the most recent request; getData and delete each overwrite it, and each result
    // handler disposes it when done.
    var disposable: Disposable? = null
    // The adapters are built with these same list objects, and the code only changes them in place
    // (clear, addAll, add, remove) and then calls notifyDataSetChanged.
    var savedPlaces: MutableList<AddressResult.Data.Addresse?>? = ArrayList()
    var otherPlaces: MutableList<AddressResult.Data.Addresse?>? = ArrayList()
    // One page counter is shared by both lists: a scroll on either list advances it, because both
    // lists come from the same paged request.
    private var currentPage = 1
    // Set from more_available in the last successful reply, and false until that reply arrives, so
    // scrolling before then requests nothing.
    private var canLoadMore: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_list)
        back.setOnClickListener { finish() }
        initRecycler()
        // Request code 5 is the one onActivityResult checks, and edit uses it too; add_new starts
        // the screen without a "Data" extra.
        add_new.setOnClickListener { startActivityForResult(Intent(this, AddAddressActivity::class.java), 5) }
    }

    override fun onResume() {
        super.onResume()
        // Both lists are emptied first so that the reload does not append a second copy of the
        // addresses already shown. This is also the first load (onResume follows onCreate), and it
        // starts again from the first page.
        savedPlaces?.clear()
        otherPlaces?.clear()
        currentPage = 1
        getData()
    }

    private fun getData() {
        showLoading()
        hideKeyboard()
        // The page number is appended to the URL; for example, the second page requests
        // BaseApi.url + "addresses?page=2".
        disposable = ApiService.Factory.create(this).getAddresses(BaseApi.url + "addresses?page=" + currentPage)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                if (result.message == "success") {
                    // Only the exact string "1" allows another page; any other value, or a missing
                    // data object, stops paging.
                    canLoadMore = result.data?.more_available == "1"
                    // Addresses of type OTHER are shown in the second list
                    savedPlaces?.addAll(result.data?.addresses?.filter { it?.type != "OTHER" } ?: emptyList())
                    otherPlaces?.addAll(result.data?.addresses?.filter { it?.type == "OTHER" } ?: emptyList())
                    // Here the views are only switched from empty-state text to list; the switch
                    // back is done in delete.
                    if (!savedPlaces.isNullOrEmpty()) {
                        text1.visibility = View.GONE
                        recycler1.visibility = View.VISIBLE
                    }
                    if (!otherPlaces.isNullOrEmpty()) {
                        text2.visibility = View.GONE
                        recycler2.visibility = View.VISIBLE
                    }
                    recycler1.adapter?.notifyDataSetChanged()
                    recycler2.adapter?.notifyDataSetChanged()
                } else {
                    // An expired token logs the user out, an invalid one goes to tokenInvalid, and
                    // any other error shows a toast and closes the screen.
                    when {
                        result.errors?.global == "token_expired" -> logout(this)
                        result.errors?.global == "token_invalid" -> tokenInvalid(this)
                        else -> {
                            showToast(this, resources.getString(R.string.someError))
                            finish()
                        }
                    }
                }
                // Reached after both branches, so the loading indicator is hidden even after
                // logout or finish.
                disposable?.dispose()
                dissmisLoading()
            }, {
                disposable?.dispose()
                dissmisLoading()
                // Any error from the stream is reported as no internet, and the screen closes.
                showToast(this, resources.getString(R.string.noInternet))
                finish()
            })
    }

    private fun edit(address: AddressResult.Data.Addresse?) {
        var bundle = Bundle()
        // The address travels as JSON under the key "Data", the same key onActivityResult reads
        // back.
        bundle.putString("Data", Gson().toJson(address))
        startActivityForResult(Intent(this, AddAddressActivity::class.java).apply {
            flags = 0
            putExtras(bundle)
        }, 5)
    }

    private fun delete(address: AddressResult.Data.Addresse?) {
        deleteConfirmation {
            hideKeyboard()
            showLoading()
            // A null address sends an empty id.
            disposable = ApiService.Factory.create(this).deleteAddress(address?.address_id ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe({ reply ->
                    disposable?.dispose()
                    dissmisLoading()
                    if (reply.message == "success") {
                        showToast(this, resources.getString(R.string.deleteAddressSuccessfully), ToastableType.Success)
                        // Calling remove on both lists covers either type without checking it; the
                        // list that does not hold the address is left unchanged.
                        savedPlaces?.remove(address)
                        otherPlaces?.remove(address)
                        recycler1.adapter?.notifyDataSetChanged()
                        recycler2.adapter?.notifyDataSetChanged()
                        // A list the delete emptied shows its empty-state text again.
                        text1.visibility = if (savedPlaces.isNullOrEmpty()) View.VISIBLE else View.GONE
                        recycler1.visibility = if (savedPlaces.isNullOrEmpty()) View.GONE else View.VISIBLE
                        text2.visibility = if (otherPlaces.isNullOrEmpty()) View.VISIBLE else View.GONE
                        recycler2.visibility = if (otherPlaces.isNullOrEmpty()) View.GONE else View.VISIBLE
                    } else {
                        // Unlike getData, a failed delete keeps the screen open.
                        when {
                            reply.errors?.global == "token_expired" -> logout(this)
                            reply.errors?.global == "token_invalid" -> tokenInvalid(this)
                            else -> showToast(this, resources.getString(R.string.someError))
                        }
                    }
                }, {
                    disposable?.dispose()
                    dissmisLoading()
                    showToast(this, resources.getString(R.string.noInternet))
                })
        }
    }

    // Runs result only when the confirm button is pressed; cancel and the back key close the
    // dialog without running it.
    private fun deleteConfirmation(result: () -> Unit) {
        val alert = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_confirmation, null)
        alert.setView(dialogView)
        lateinit var alertDialog: AlertDialog
        alertDialog = alert.create()
        // An outside tap does not dismiss the dialog; back is handled by the key listener below,
        // so it closes through revealShow like the buttons.
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            revealShow(add_new, dialogView, false, alertDialog)
            result()
        }
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(add_new, dialogView, false, alertDialog)
        }
        alertDialog.setOnShowListener {
            revealShow(add_new, dialogView, true, null)
        }
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(add_new, dialogView, false, alertDialog)
                // Returning true consumes the back key so that only revealShow closes the dialog;
                // other keys pass through.
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        alertDialog.show()
    }

    private fun initRecycler() {
        // Both adapters get the same edit and delete callbacks; the last two callbacks are left
        // empty.
        val savedPlacesAdapter = AddressAdapter(savedPlaces, this, { edit(it) }, { delete(it) }, {}, {})
        val otherPlacesAdapter = AddressAdapter(otherPlaces, this, { edit(it) }, { delete(it) }, {}, {})
        recycler1.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler1.itemAnimator = DefaultItemAnimator()
        recycler1.adapter = savedPlacesAdapter
        // The callback does nothing unless canLoadMore is set; currentPage is advanced before
        // getData because getData reads it to build the URL. Example: page 1 replied
        // more_available "1", so a scroll requests page 2.
        recycler1.setOnScrollListener(RecyclerScroller(null, null) {
            if (canLoadMore) {
                currentPage += 1
                getData()
            }
        })
        recycler2.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler2.itemAnimator = DefaultItemAnimator()
        recycler2.adapter = otherPlacesAdapter
        recycler2.setOnScrollListener(RecyclerScroller(null, null) {
            if (canLoadMore) {
                currentPage += 1
                getData()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The same request code covers add and edit, so both end here.
        if (resultCode == RESULT_OK && requestCode == 5) {
            val newAddress = Gson().fromJson(data?.getStringExtra("Data"), AddressResult.Data.Addresse::class.java)
            // Any old copy with the same address_id is removed from both lists first, so an edit
            // that changes the type moves the item instead of duplicating it. Example: an address
            // edited to type OTHER leaves savedPlaces and is added to otherPlaces.
            savedPlaces?.remove(savedPlaces?.find { it?.address_id == newAddress.address_id })
            otherPlaces?.remove(otherPlaces?.find { it?.address_id == newAddress.address_id })
            if (newAddress.type != "OTHER") {
                savedPlaces?.add(newAddress)
                recycler1.adapter?.notifyDataSetChanged()
            } else {
                otherPlaces?.add(newAddress)
                recycler2.adapter?.notifyDataSetChanged()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)

    }
}
