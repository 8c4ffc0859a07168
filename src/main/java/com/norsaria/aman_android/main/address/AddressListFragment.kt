/*
 * Shows the user's addresses in two lists, loaded page by page from the addresses endpoint, and
 * lets the user add, edit or delete them. onViewCreated connects both RecyclerViews to adapters
 * over savedPlaces and otherPlaces, then getData loads page 1. Scrolling either list asks for the
 * next page while the last reply said more were available. Adds and edits go through
 * AddAddressActivity with request code 5, and onActivityResult puts the returned address into the
 * list that its type selects. Deletion asks for confirmation first, and every request keeps its
 * subscription in disposable until it finishes or the view is destroyed.
 */
package com.norsaria.aman_android.main.address

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.mcxiaoke.koi.ext.finish
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.address.add.AddAddressActivity
import com.norsaria.aman_android.main.address.model.AddressResult
import com.norsaria.aman_android.main.home.MainActivity
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.tokenInvalid
import com.norsaria.aman_android.utils.RecyclerScroller
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.ToastableType

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AddressListFragment() : Fragment() {

    // Taken from the activity the fragment is attached to, so that a fragment the system re-creates
    // after a rotation or a process restore has it too.
    val activity: MainActivity get() = requireActivity() as MainActivity

    constructor(activity: MainActivity) : this()

    /**
     * Holds the subscription of the request started most recently. getData and delete each
     * overwrite it and dispose it themselves once their reply or error arrives.
     */
    var disposable: Disposable? = null
    /**
     * Sent as the page query parameter. It starts at 1 and only grows, by one for each load that
     * scrolling triggers.
     */
    private var currentPage = 1
    /**
     * Copied from more_available on each successful page. It is false until the first reply, so
     * scrolling before then loads nothing more.
     */
    private var canLoadMore = false

    // savedPlaces holds every address that is not of type "OTHER", otherPlaces the "OTHER" ones
    var savedPlaces: MutableList<AddressResult.Data.Addresse?>? = mutableListOf()
    var otherPlaces: MutableList<AddressResult.Data.Addresse?>? = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_address_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRecycler runs first so that the adapters exist when the reply to the first page
        // calls notifyDataSetChanged on them.
        initRecycler()
        getData()
        view.findViewById<LinearLayout>(R.id.add_new).setOnClickListener {
            // Request code 5 with no extras opens an empty form. edit uses the same code with the
            // address attached, and onActivityResult handles both in the same way.
            startActivityForResult(
                Intent(
                    activity,
                    AddAddressActivity::class.java
                ), 5
            )
        }
    }

    override fun onDestroyView() {
        // A reply still pending would fill a view that no longer exists.
        disposable?.dispose()
        super.onDestroyView()
    }

    private fun getData() {
        showLoading(activity)
        hideKeyboard(activity)
        // The URL carries the current page, for example page=3 after two loads triggered by
        // scrolling. The reply is observed on the main thread, because the handler touches views.
        disposable = ApiService.Factory.create(activity).getAddresses("${BaseApi.url}addresses?page=$currentPage")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({
                // Pages are appended, never replaced, so each response adds to whatever earlier
                // pages already put in savedPlaces and otherPlaces.
                if (it.message == "success") {
                    // Only the exact string "1" allows another page. Any other value, or a missing
                    // data block, stops further loading.
                    canLoadMore = it.data?.more_available == "1"
                    // Each page is split by type. A null entry has a null type, so it goes to
                    // savedPlaces, and a missing address list adds nothing.
                    savedPlaces?.addAll(it.data?.addresses?.filter { x -> x?.type != "OTHER" }
                        ?: emptyList())
                    otherPlaces?.addAll(it.data?.addresses?.filter { x -> x?.type == "OTHER" }
                        ?: emptyList())
                    // The empty-state texts are only hidden here, never shown again, because pages
                    // only ever add items.
                    if (!savedPlaces.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.text1).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recycler1).visibility =
                            View.VISIBLE
                    }
                    if (!otherPlaces.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.text2).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recycler2).visibility =
                            View.VISIBLE
                    }
                    // Both adapters are refreshed whichever list gained items.
                    requireView().findViewById<RecyclerView>(R.id.recycler1).adapter
                        ?.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.recycler2).adapter
                        ?.notifyDataSetChanged()
                } else if (it.errors?.global == "token_expired") {
                    // An expired token leads to logout and an invalid one to tokenInvalid. Any
                    // other non-success reply shows a general error toast and then calls finish().
                    logout(activity)
                } else if (it.errors?.global == "token_invalid") {
                    tokenInvalid(activity)
                } else {
                    showToast(activity, resources.getString(R.string.someError))
                    finish()
                }
                // The subscription is disposed after every branch, whether success or error,
                // before the loading indicator is dismissed.
                disposable?.dispose()
                dissmisLoading(activity)
            }, {
                // Any error from the stream shows the no-internet toast, whatever its actual
                // cause.
                disposable?.dispose()
                dissmisLoading(activity)
                showToast(activity, resources.getString(R.string.noInternet))
                finish()
            })
    }

    /**
     * Serialises the address to JSON under the key "Data". onActivityResult reads the same key
     * back from the returned intent.
     */
    private fun edit(address: AddressResult.Data.Addresse?) {
        var bundle = Bundle()
        bundle.putString("Data", Gson().toJson(address))
        val intent = Intent(activity, AddAddressActivity::class.java)
        intent.flags = 0
        intent.putExtras(bundle)
        startActivityForResult(intent, 5)
    }

    /**
     * Nothing is sent until the user confirms. The lambda runs only from the dialog's confirm
     * button.
     */
    private fun delete(address: AddressResult.Data.Addresse?) {
        deleteConfirmation {
            hideKeyboard(activity)
            showLoading(activity)
            // A null address, or one with no address_id, sends an empty string as the id.
            disposable = ApiService.Factory.create(activity)
                .deleteAddress(address?.address_id ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe({
                    disposable?.dispose()
                    dissmisLoading(activity)
                    if (it.message == "success") {
                        showToast(
                            activity,
                            resources.getString(R.string.deleteAddressSuccessfully),
                            ToastableType.Success
                        )
                        // The address is removed from both lists because only one of them holds
                        // it, so remove on the other list simply finds nothing. The match uses
                        // equality with the object the adapter passed in.
                        savedPlaces?.remove(address)
                        otherPlaces?.remove(address)
                        requireView().findViewById<RecyclerView>(R.id.recycler1).adapter
                            ?.notifyDataSetChanged()
                        requireView().findViewById<RecyclerView>(R.id.recycler2).adapter
                            ?.notifyDataSetChanged()
                        // A list the delete emptied shows its empty-state text again.
                        requireView().findViewById<TextView>(R.id.text1).visibility =
                            if (savedPlaces.isNullOrEmpty()) View.VISIBLE else View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recycler1).visibility =
                            if (savedPlaces.isNullOrEmpty()) View.GONE else View.VISIBLE
                        requireView().findViewById<TextView>(R.id.text2).visibility =
                            if (otherPlaces.isNullOrEmpty()) View.VISIBLE else View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recycler2).visibility =
                            if (otherPlaces.isNullOrEmpty()) View.GONE else View.VISIBLE
                    } else if (it.errors?.global == "token_expired") {
                        logout(activity)
                    } else if (it.errors?.global == "token_invalid") {
                        tokenInvalid(activity)
                    } else {
                        // Unlike getData, a failed delete only shows a toast and leaves the screen
                        // open with both lists unchanged.
                        showToast(activity, resources.getString(R.string.someError))
                    }
                }, {
                    disposable?.dispose()
                    dissmisLoading(activity)
                    showToast(activity, resources.getString(R.string.noInternet))
                })
        }
    }

    /**
     * Builds a titleless dialog with a transparent background from the confirmation layout.
     * revealShow is called with true when the dialog appears, and with false plus the dialog on
     * each way of closing it, always anchored on the add_new view.
     */
    private fun deleteConfirmation(onConfirm: () -> Unit) {
        val builder = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_delete_confirmation, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // Touches outside the dialog do not dismiss it, so the only ways out are the two buttons
        // and the back key.
        alertDialog.setCancelable(false)
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            revealShow(
                activity,
                requireView().findViewById(R.id.add_new),
                dialogView,
                false,
                alertDialog
            )
            // onConfirm runs straight after revealShow is called, without waiting for it to
            // complete.
            onConfirm()
        }
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(
                activity,
                requireView().findViewById(R.id.add_new),
                dialogView,
                false,
                alertDialog
            )
        }
        alertDialog?.setOnShowListener {
            revealShow(
                activity,
                requireView().findViewById(R.id.add_new),
                dialogView,
                true,
                null
            )
        }
        // Back is consumed by returning true, so the dialog closes only through revealShow. Every
        // other key returns false and is passed on.
        alertDialog?.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(
                    activity,
                    requireView().findViewById(R.id.add_new),
                    dialogView,
                    false,
                    alertDialog
                )
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        alertDialog.show()
    }

    private fun initRecycler() {
        // Both adapters hold references to savedPlaces and otherPlaces themselves. Code that assigns
        // new lists to those fields would leave the adapters showing the old ones.
        val savedPlacesAdapter = AddressAdapter(
            savedPlaces,
            activity,
            { address -> edit(address) },
            { address -> delete(address) },
            { },
            { }
        )
        val otherPlacesAdapter = AddressAdapter(
            otherPlaces,
            activity,
            { address -> edit(address) },
            { address -> delete(address) },
            { },
            { }
        )
        requireView().findViewById<RecyclerView>(R.id.recycler1).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler1).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler1).adapter = savedPlacesAdapter
        // Each list has its own scroll listener, but both advance the same currentPage. A loaded
        // page is split across both lists, whichever list was scrolled.
        requireView().findViewById<RecyclerView>(R.id.recycler1)
            .setOnScrollListener(RecyclerScroller(null, null, {
                if (canLoadMore) {
                    // The page number is raised before the request, for example from 1 to 2, and
                    // getData's reply then appends page 2 to both lists.
                    currentPage++
                    getData()
                }
            }))
        requireView().findViewById<RecyclerView>(R.id.recycler2).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler2).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler2).adapter = otherPlacesAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler2)
            .setOnScrollListener(RecyclerScroller(null, null, {
                if (canLoadMore) {
                    currentPage++
                    getData()
                }
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 5 matches the add and edit requests, which the fragment starts itself so
        // that their results come back here.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            // The result carries the saved address as JSON under the "Data" key, the same key that
            // edit uses to send one.
            val gson = Gson()
            val address =
                gson.fromJson(
                    data?.getStringExtra("Data"),
                    AddressResult.Data.Addresse::class.java
                )
            // Any earlier entry with the same address_id is removed from both lists first. An edit
            // therefore replaces the old entry, while a newly added address finds nothing to
            // remove.
            if (savedPlaces != null)
                savedPlaces?.remove(savedPlaces?.firstOrNull { x -> x?.address_id == address.address_id })
            if (otherPlaces != null)
                otherPlaces?.remove(otherPlaces?.firstOrNull { x -> x?.address_id == address.address_id })
            // The returned address is appended to the list its type selects. For example, an
            // address edited from type OTHER to another type leaves otherPlaces and ends up at the
            // end of savedPlaces.
            if (address.type != "OTHER") {
                savedPlaces?.add(address)
                requireView().findViewById<TextView>(R.id.text1).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recycler1).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recycler1).adapter
                    ?.notifyDataSetChanged()
            } else {
                otherPlaces?.add(address)
                requireView().findViewById<TextView>(R.id.text2).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recycler2).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recycler2).adapter
                    ?.notifyDataSetChanged()
            }
        }
        // super receives every result, including those with request code 5 that were handled
        // above.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
