/*
 * Screen for composing an order between a start and a destination, then sending it to the server.
 * Each end can come from place autocomplete, a map dialog with reverse geocoding, or the user's
 * stored addresses, which are paged from the server and split into a saved list and an "OTHER"
 * list. Every picker writes into the shared OrderModel, and once both ends have coordinates a
 * directions request stores the route distance while FetchUrl draws the route on mMap. The address
 * lists are the same instances the adapters hold, so they are only cleared and appended, never
 * replaced. Address add and edit both return through request code 5, and location access goes
 * through request code 1001.
 */
package com.norsaria.aman_android.main.order

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.Places
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.address.AddressAdapter
import com.norsaria.aman_android.main.address.add.AddAddressActivity
import com.norsaria.aman_android.main.address.model.AddressResult
import com.norsaria.aman_android.main.order.model.OrderModel
import com.norsaria.aman_android.utils.FetchUrl
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.LocationUtil
import com.norsaria.aman_android.utils.PlaceAutocompleteAdapter
import com.norsaria.aman_android.utils.RecyclerScroller
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.getUrl
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_order.*

class OrderActivity : AppCompatActivity() {

    // Adapter over savedPlaces, built in initRecycler with the edit, delete, choose and route
    // callbacks.
    var savedPlacesAdapter: AddressAdapter? = null
    var otherPlacesAdapter: AddressAdapter? = null
    // Subscription of the address-list load; getData replaces it, and onResume disposes it before
    // reloading.
    var disposable: Disposable? = null
    // Addresses whose type is not "OTHER". This exact list is handed to savedPlacesAdapter, so it
    // is cleared and appended in place; assigning a new list would leave the adapter showing the
    // old one.
    var savedPlaces: MutableList<AddressResult.Data.Addresse?>? = mutableListOf()
    // Addresses of type "OTHER", shared with otherPlacesAdapter on the same terms as savedPlaces.
    var otherPlaces: MutableList<AddressResult.Data.Addresse?>? = mutableListOf()
    // The order being composed. Autocomplete, the map dialog and list choices write its start and
    // destination fields as strings, and createOrder sends it as it stands.
    var model = OrderModel()
    var stage = 1
    // Page number put into the addresses URL; the scroll listeners raise it and onResume resets it
    // to 1.
    private var currentPage = 1
    // True only when the last page reported more_available as "1"; it gates loading the next page.
    private var canLoadMore = false
    private var directionsDisposable: Disposable? = null
    // Map from the select-location dialog; drawShortestPath draws the route only while it is set.
    var mMap: GoogleMap? = null
    // Point that "select" in the map dialog stores into the model. It starts at the chosen end's
    // coordinates, with 0.0 for any that are missing.
    var centerLocation: LatLng? = null
    var createDisposable: Disposable? = null
    // Route length in kilometres, kept from the last successful directions response; a failed
    // request leaves the old value.
    var distance: Double? = null
    // When this equals 2, newDirections sends no request and distance is not updated.
    var number: Int? = null

    // Wraps the base context with the one LocaleManager returns, so the activity's resources
    // resolve in that locale.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    // The layout is set before anything touches its views; initRecycler attaches the adapters over
    // the shared lists before getData fills them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        initRecycler()
        getData()
        // The "Data" extra is a JSON LatLng. It becomes the initial origin, and its address is
        // looked up for the start field. Home sends "" until its map has settled on a point; the
        // start is then left empty.
        model.current_latitude =
            Gson().fromJson(intent.getStringExtra("Data"), LatLng::class.java)?.latitude?.toString()
        model.current_longitude =
            Gson().fromJson(intent.getStringExtra("Data"), LatLng::class.java)?.longitude?.toString()

        model.current_address = LocationUtil.getAddress(this,
            Gson().fromJson(intent.getStringExtra("Data"),
                LatLng::class.java)
        )
        // Runs after the model's start fields are filled, because init copies current_address into
        // the start field.
        init()
    }

    // Builds the directions URL once and uses it twice: newDirections fetches the distance, and
    // FetchUrl draws the route on the map if one is set. Any exception while building or starting
    // them is swallowed, leaving the old route and distance.
    private fun drawShortestPath(from: LatLng, to: LatLng) {
        try {
            val url = getUrl(from, to)
            newDirections(url)
            mMap?.let {
                FetchUrl(this, it).execute(url)
            }
        } catch (error: Throwable) {
        }
    }

    // Runs off the main thread and delivers on it. The distance is the first route's first leg in
    // metres divided by 1000, so 12500 becomes 12.5; a null anywhere in that chain stores null.
    fun newDirections(url: String) {
        // Equivalent to number != 2, since a null number also passes.
        if (number == null || number != 2) {
            directionsDisposable = ApiService.create(this).newDirections(url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(Consumer { response ->
                    directionsDisposable?.dispose()
                    distance = response.routes?.get(0)?.legs?.get(0)?.distance?.value?.toDouble()
                        ?.div(1000)
                }, Consumer { error ->
                    showToast(this@OrderActivity,
                        resources.getString(R.string.noInternet))
                    directionsDisposable?.dispose()
                })
        }
    }

    // Wires the buttons and the two autocomplete fields; it must run after the model's start is
    // set, and it reads mMap only through drawShortestPath.
    private fun init() {
        next_stage.setOnClickListener {
            // The car, payment and time sheets come first, and the last of them creates the order.
            ChooseCarClickListener(this).onClick(it)
        }
        startAddress.setText(model.current_address)
        // Request code 5 is shared with edit, so onActivityResult merges whatever address comes
        // back into the lists.
        add_new.setOnClickListener {
            startActivityForResult(Intent(
                this,
                AddAddressActivity::class.java),
                5)
        }
        close.setOnClickListener {
            this@OrderActivity.finish()
        }
        // Both map buttons need location permission first. Without it, only the permission request
        // is made and the dialog does not open; the user must tap again once it is granted.
        openMap.setOnClickListener {
            checkPermission { applyIfLocationEnabled(true) }
        }
        openMap2.setOnClickListener {
            checkPermission { applyIfLocationEnabled(false) }
        }
        // Clears the start entirely; distance and the drawn route keep their last values.
        delete.setOnClickListener {
            model.current_address_id = null
            model.current_address = null
            model.current_latitude = null
            model.current_longitude = null
            startAddress.setText("")
        }
        // Also clears list highlights, because a list choice sets the destination.
        delete2.setOnClickListener {
            model.destination_address_id = null
            model.destination_address = null
            model.destination_latitude = null
            model.destination_longitude = null
            endAddress.setText("")
            deleteChoose()
        }
        // A single suggestions adapter serves both fields; only the click handlers decide which
        // end of the model is filled.
        var autoCompleteAdapter = PlaceAutocompleteAdapter(this,
            Places.getGeoDataClient(this, null),
            null,
            AutocompleteFilter.Builder().build())
        startAddress.setAdapter(autoCompleteAdapter)
        startAddress.setOnItemClickListener { _, _, i, _ ->
            autoCompleteAdapter.getFullPlace(i) {
                // Clears any highlighted list row even for a start pick.
                deleteChoose()
                model.current_address_id = it.id
                model.current_address = it.address
                model.current_latitude = it.latLng?.latitude.toString()
                model.current_longitude = it.latLng?.longitude.toString()
                // The route needs the destination's point, not just its typed text.
                if (model.destination_latitude != null && model.destination_longitude != null) {
                    drawShortestPath(LatLng(model.current_latitude!!.toDouble(),
                        model.current_longitude!!.toDouble()),
                        LatLng(model.destination_latitude!!.toDouble(),
                            model.destination_longitude!!.toDouble()))
                }

            }
        }
        endAddress.setAdapter(autoCompleteAdapter)
        endAddress.setOnItemClickListener { _, _, i, _ ->
            autoCompleteAdapter.getFullPlace(i) {
                deleteChoose()
                model.destination_address_id = it.id
                model.destination_address = it.address
                model.destination_latitude = it.latLng?.latitude.toString()
                model.destination_longitude = it.latLng?.longitude.toString()
                // The start may come from the launching intent, the map dialog or this field, so
                // the route is drawn only when it has coordinates.
                if (model.current_latitude != null && model.current_longitude != null) {
                    drawShortestPath(LatLng(model.current_latitude!!.toDouble(),
                        model.current_longitude!!.toDouble()),
                        LatLng(model.destination_latitude!!.toDouble(),
                            model.destination_longitude!!.toDouble()))
                }

            }
        }
    }

    // Shows loading, sends the whole model and handles exactly one response. On success the
    // activity returns RESULT_OK with its own intent and closes. Known global error codes map to
    // messages, an expired token logs out, and an invalid token goes to tokenInvalid. A network
    // error shows a toast and closes the screen, so the composed order is lost.
    internal fun createOrder() {
        showLoading(this@OrderActivity)
        hideKeyboard(this)
        createDisposable =
            ApiService.create(this).createOrder(
                model
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(Consumer { response ->
                    if (response.message == "success") {
                        setResult(Activity.RESULT_OK, this@OrderActivity.intent)
                        this@OrderActivity.finish()
                    } else if (response.errors?.global == "user_has_unfinished_orders") {
                        showToast(this@OrderActivity, resources.getString(R.string.user_has_unfinished_orders),
                            ToastableType.Warning)
                    } else if (response.errors?.global == "you_dont_have_permission_to_proceed") {
                        showToast(this@OrderActivity, resources.getString(R.string.you_dont_have_permission_to_proceed),
                            ToastableType.Warning)
                    } else if (response.errors?.global == "token_expired") {
                        logout(this@OrderActivity)
                    } else if (response.errors?.global == "token_invalid") {
                        tokenInvalid(this@OrderActivity)
                    } else if (response.errors?.global == "you_cannot_request_a_service_unless_you_pay_your_debt") {
                        showToast(this@OrderActivity, resources.getString(R.string.you_cannot_request_a_service_unless_you_pay_your_debt))
                    } else if (response.errors?.global == "this_service_is_not_valid") {
                        showToast(this@OrderActivity, resources.getString(R.string.this_service_is_not_valid))
                    } else if (response.errors?.global == "this_coupon_is_either_invalid_or_no_longer_available") {
                        showToast(this@OrderActivity, resources.getString(R.string.this_coupon_is_either_invalid_or_no_longer_available))
                    } else {
                        showToast(this@OrderActivity, resources.getString(R.string.someError))
                    }
                    // Disposal and hiding the loader happen after every response branch, including
                    // success.
                    createDisposable?.dispose()
                    dissmisLoading(this)
                }, Consumer { error ->
                    createDisposable?.dispose()
                    dissmisLoading(this@OrderActivity)
                    showToast(this@OrderActivity, resources.getString(R.string.noInternet))
                    finish()
                })
    }

    // Both fine and coarse location must already be granted for funResult to run, and then it runs
    // immediately. Otherwise both are requested under code 1001 and funResult is dropped;
    // onRequestPermissionsResult does not call it.
    internal fun checkPermission(funResult: () -> Unit) {
        val fineLocationPMS = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationPMS = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fineLocationPMS == PackageManager.PERMISSION_GRANTED && coarseLocationPMS == PackageManager.PERMISSION_GRANTED) {
            funResult()
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION),
                1001)
        }

    }

    // Opens the map dialog for the chosen end: true means start, false means destination.
    internal fun applyIfLocationEnabled(isStart: Boolean) {
        showSelectLocationDialog(isStart)
    }

    // Builds the map picker for one end. "select" writes centerLocation into that end of the
    // model, reverse-geocodes it for the field text, and redraws the route. A missing other end is
    // routed to 0.0, 0.0.
    private fun showSelectLocationDialog(isStart: Boolean) {
        val dialogBuilder =
            AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_location, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        centerLocation =
            if (isStart)
                // For example, with no start latitude set, the dialog opens at latitude 0.0.
                LatLng(model.current_latitude?.toDouble() ?: 0.0,
                    model.current_longitude?.toDouble() ?: 0.0)
            else
                LatLng(model.destination_latitude?.toDouble() ?: 0.0,
                    model.destination_longitude?.toDouble() ?: 0.0)

        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(
                this,
                this@OrderActivity.openMap,
                dialogView,
                false,
                alertDialog
            )
        }
        // Any failure inside, such as a geocoder error or no address found, is caught. The
        // coordinates already written stay, the field text keeps its old value, and the dialog
        // still closes below.
        dialogView.findViewById<Button>(R.id.select).setOnClickListener {
            try {
                if (isStart) {
                    centerLocation?.let {
                        model.current_latitude = it.latitude.toString()
                        model.current_longitude = it.longitude.toString()
                    }
                    // Asks for at most one address in the device's default locale.
                    val geocoder = Geocoder(this, Locale.getDefault())
                    var addresses =
                        geocoder.getFromLocation(centerLocation?.latitude ?: 0.0,
                            centerLocation?.longitude ?: 0.0,
                            1)
                    // The first address line becomes both the field text and the model's address;
                    // an empty result throws here and is caught below.
                    startAddress.setText(addresses[0].getAddressLine(0))
                    model.current_address = addresses[0].getAddressLine(0)
                    drawShortestPath(
                        LatLng(
                            model.current_latitude?.toDouble() ?: 0.0,
                            model.current_longitude?.toDouble() ?: 0.0
                        ),
                        LatLng(
                            model.destination_latitude?.toDouble() ?: 0.0,
                            model.destination_longitude?.toDouble() ?: 0.0
                        )
                    )
                } else {
                    // A destination picked on the map replaces any list choice, so highlights are
                    // cleared first.
                    deleteChoose()
                    centerLocation?.let {
                        model.destination_latitude = it.latitude.toString()
                        model.destination_longitude = it.longitude.toString()
                    }
                    val geocoder = Geocoder(this, Locale.getDefault())
                    var addresses =
                        geocoder.getFromLocation(centerLocation?.latitude ?: 0.0,
                            centerLocation?.longitude ?: 0.0,
                            1)
                    endAddress.setText(addresses[0].getAddressLine(0))
                    model.destination_address = addresses[0].getAddressLine(0)
                    drawShortestPath(
                        LatLng(
                            model.current_latitude?.toDouble() ?: 0.0,
                            model.current_longitude?.toDouble() ?: 0.0
                        ),
                        LatLng(
                            model.destination_latitude?.toDouble() ?: 0.0,
                            model.destination_longitude?.toDouble() ?: 0.0
                        )
                    )
                }
            } catch (error: Throwable) {
            }
            // Closes the dialog whether or not the selection succeeded.
            revealShow(
                this,
                this.openMap,
                dialogView,
                false,
                alertDialog
            )
        }

        // A MapView shows nothing until onCreate and onResume are called, and a dialog does not
        // forward the activity's lifecycle, so they are called by hand.
        val mapView = dialogView?.findViewById<MapView>(R.id.mapView)
        if (mapView != null) {
            mapView.onCreate(null)
            mapView.onResume()
            try {
                // The Maps SDK is initialised before the map is requested; a failure is only
                // printed and the map is still requested.
                MapsInitializer.initialize(applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Sets mMap for the route, centres on the chosen end or the device's location, and
            // keeps the centre the camera settles on for "select".
            mapView.getMapAsync(SelectLocationMapCallback(this, Ref.BooleanRef().apply { element = true }, isStart))
        }

        // Plays the reveal animation, with true meaning show, once the dialog is on screen.
        alertDialog?.setOnShowListener {
            revealShow(
                this,
                this@OrderActivity.openMap,
                dialogView,
                true,
                null
            )
        }
        // Returning true for the back key stops the dialog's own handling; revealShow is then
        // given the dialog, as the cancel button does.
        alertDialog?.setOnKeyListener { _, keyCode, _ ->
            (keyCode == KeyEvent.KEYCODE_BACK).also {
                if (it) {
                    revealShow(
                        this,
                        this@OrderActivity.openMap,
                        dialogView,
                        false,
                        alertDialog
                    )
                }
            }
        }
        // Window features must be requested before show.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.show()
    }

    // Loads the current page of the user's addresses and appends it, split by type, to the two
    // lists. The empty-state texts are hidden once a list has items and are not shown again here.
    // Unknown errors and network failures show a toast and close the screen.
    private fun getData() {
        showLoading(this@OrderActivity)
        hideKeyboard(this)
        disposable =
            ApiService.create(this).getAddresses("${BaseApi.url}addresses?page=$currentPage")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(Consumer { response ->
                    if (response.message == "success") {
                        // For example "1" gives true; "0" or a missing value gives false, which
                        // stops paging.
                        canLoadMore = response.data?.more_available == "1"

                        // A null address list adds nothing. A null entry has a null type, which is
                        // not "OTHER", so it lands in savedPlaces.
                        savedPlaces?.addAll(response.data?.addresses?.filter { it?.type != "OTHER" }
                            ?: mutableListOf())
                        otherPlaces?.addAll(response.data?.addresses?.filter { it?.type == "OTHER" }
                            ?: mutableListOf())
                        if (savedPlaces?.isNotEmpty() == true) {
                            text1.visibility = View.GONE
                            recycler1.visibility = View.VISIBLE
                        }
                        if (otherPlaces?.isNotEmpty() == true) {
                            text2.visibility = View.GONE
                            recycler2.visibility = View.VISIBLE
                        }
                        recycler1.adapter?.notifyDataSetChanged()
                        recycler2.adapter?.notifyDataSetChanged()
                    } else if (response.errors?.global == "token_expired") {
                        logout(this@OrderActivity)
                    } else if (response.errors?.global == "token_invalid") {
                        tokenInvalid(this@OrderActivity)
                    } else {
                        showToast(this, resources.getString(R.string.someError))
                        finish()
                    }
                    disposable?.dispose()
                    dissmisLoading(this@OrderActivity)
                }, Consumer { error ->
                    disposable?.dispose()
                    dissmisLoading(this@OrderActivity)
                    showToast(this@OrderActivity, resources.getString(R.string.noInternet))
                    finish()
                })
    }

    // Sends the address to the add screen as JSON under "Data", with the same request code 5 as
    // adding, so the edited copy replaces the old one in onActivityResult.
    private fun edit(address: AddressResult.Data.Addresse?) {
        val bundle = Bundle()
        bundle.putString("Data", Gson().toJson(address))
        val intent = Intent(this@OrderActivity, AddAddressActivity::class.java)
        intent.setFlags(0)
        intent.putExtras(bundle)
        startActivityForResult(intent,
            5)
    }

    // The request is sent only after the user confirms. Other errors and network failures show a
    // toast and close the screen.
    private fun delete(address: AddressResult.Data.Addresse?) {
        deleteConfirmation {
            ApiService.create(this).deleteAddress(address?.address_id.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe(Consumer { response ->
                    if (response.message == "success") {
                        // After a successful delete the activity restarts with its own intent,
                        // which reloads both lists from the server. The new copy returns its
                        // result to this one's caller; it must start before finish() hands the
                        // caller a cancelled result.
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                        finish()
                    } else if (response.errors?.global == "token_expired") {
                        logout(this@OrderActivity)
                    } else if (response.errors?.global == "token_invalid") {
                        tokenInvalid(this@OrderActivity)
                    } else {
                        showToast(this@OrderActivity, resources.getString(R.string.someError))
                        finish()
                    }
                    disposable?.dispose()
                    dissmisLoading(this@OrderActivity)
                }, Consumer { error ->
                    disposable?.dispose()
                    dissmisLoading(this@OrderActivity)
                    showToast(this@OrderActivity, resources.getString(R.string.noInternet))
                    finish()
                })
        }
    }

    // Blocks dismissal by back or outside touch, so the key listener and buttons control closing;
    // result runs only on confirm, after the hide animation starts.
    private fun deleteConfirmation(result: () -> Unit) {
        val dialogBuilder =
            AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_confirmation, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            revealShow(
                this,
                add_new,
                dialogView,
                false,
                alertDialog
            )
            result()
        }

        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(
                this,
                add_new,
                dialogView,
                false,
                alertDialog
            )
        }
        alertDialog?.setOnShowListener {
            revealShow(
                this,
                add_new,
                dialogView,
                true,
                null
            )
        }
        alertDialog?.setOnKeyListener { _, keyCode, _ ->
            (keyCode == KeyEvent.KEYCODE_BACK).also {
                if (it) {
                    revealShow(
                        this,
                        add_new,
                        dialogView,
                        false,
                        alertDialog
                    )
                }
            }
        }
        alertDialog.show()
    }

    override fun onResume() {
        savedPlaces?.clear()
        otherPlaces?.clear()
        // A load still running (onCreate's) is dropped, so its page is not added twice.
        disposable?.dispose()
        // Both lists are emptied before the reload because getData appends with addAll. Since
        // onResume also runs right after onCreate, the first start loads the page, clears it and
        // loads it again, always from the first page.
        currentPage = 1
        getData()
        super.onResume()
    }

    // Both adapters get the same callbacks except the choose flag, which tells chooseAddress which
    // list to mark. The route callback draws from the model's start, or from 0.0, 0.0 if none is
    // set, to the row's point.
    private fun initRecycler() {
        savedPlacesAdapter = AddressAdapter(savedPlaces, this, {
            edit(it)
        }, {
            delete(it)
        }, {
            chooseAddress(it, true)
        }, {
            drawShortestPath(LatLng(model.current_latitude?.toDouble() ?: 0.0,
                model.current_longitude?.toDouble() ?: 0.0),
                it!!)
        })
        otherPlacesAdapter = AddressAdapter(otherPlaces, this, {
            edit(it)
        }, {
            delete(it)
        }, {
            chooseAddress(it, false)
        }, {
            drawShortestPath(LatLng(model.current_latitude?.toDouble() ?: 0.0,
                model.current_longitude?.toDouble() ?: 0.0),
                it!!)
        })
        recycler1.layoutManager = LinearLayoutManager(this@OrderActivity,
            LinearLayoutManager.VERTICAL,
            false)
        recycler1.itemAnimator = DefaultItemAnimator()
        recycler1.adapter = savedPlacesAdapter
        // Both lists share currentPage and canLoadMore, so reaching the end of either loads the
        // next page, and getData splits that page into both lists.
        recycler1.setOnScrollListener(RecyclerScroller(null, null, hasEnded = {
            if (canLoadMore) {
                currentPage++
                getData()
            }
        }))
        recycler2.layoutManager = LinearLayoutManager(this@OrderActivity,
            LinearLayoutManager.VERTICAL,
            false)
        recycler2.itemAnimator = DefaultItemAnimator()
        recycler2.adapter = otherPlacesAdapter
        recycler2.setOnScrollListener(RecyclerScroller(null, null, hasEnded = {
            if (canLoadMore) {
                currentPage++
                getData()
            }
        }))
    }

    // Only one row is highlighted at a time: all flags are cleared, then the row with a matching
    // address_id is marked in the chosen list. The row's coordinates and address then become the
    // destination; no route is requested here.
    private fun chooseAddress(address: AddressResult.Data.Addresse?, isSavedPlace: Boolean) {
        deleteChoose()
        if (isSavedPlace)
            savedPlaces?.firstOrNull { it?.address_id == address?.address_id }?.choose = true
        else
            otherPlaces?.firstOrNull { it?.address_id == address?.address_id }?.choose = true
        endAddress.setText(address?.address)
        model.destination_address_id = address?.address_id
        model.destination_address = address?.address
        model.destination_longitude = address?.longitude
        model.destination_latitude = address?.latitude
        recycler1?.adapter?.notifyDataSetChanged()
        recycler2?.adapter?.notifyDataSetChanged()
    }

    // Clears the highlight flag on every row of both lists and refreshes both views.
    internal fun deleteChoose() {
        savedPlaces?.forEach {
            it?.choose = false
        }
        otherPlaces?.forEach {
            it?.choose = false
        }
        recycler1?.adapter?.notifyDataSetChanged()
        recycler2?.adapter?.notifyDataSetChanged()
    }

    // Handles only successful results for request code 5, from add or edit. Any row with the same
    // address_id is removed from both lists first, so an edited address that changed type moves to
    // the other list. The returned address is then appended to the end of the list for its type.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            var newAddress = Gson().fromJson(data?.getStringExtra("Data"), AddressResult.Data.Addresse::class.java)
            savedPlaces?.remove(savedPlaces?.firstOrNull { it?.address_id == newAddress.address_id })
            otherPlaces?.remove(otherPlaces?.firstOrNull { it?.address_id == newAddress.address_id })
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

    // If any permission was denied, or the result is empty because the request was interrupted, a
    // dialog offers a retry. The retry re-checks with an empty callback, so granting still needs
    // another tap on a map button.
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty()) {
                val resultCheck = grantResults.find { it != PackageManager.PERMISSION_GRANTED }
                if (resultCheck != null) {
                    showRequestPermissionDialog {
                        checkPermission {}
                    }
                }
            } else {
                showRequestPermissionDialog {
                    checkPermission {}
                }
            }
        }
    }

    // Retry runs funResult before closing, and cancel or back only closes. It also resets
    // centerLocation to the start point, or 0.0 for missing coordinates.
    private fun showRequestPermissionDialog(funResult: () -> Unit) {
        val dialogBuilder =
            AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_request_permission, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        centerLocation =
            LatLng(model.current_latitude?.toDouble() ?: 0.0,
                model.current_longitude?.toDouble() ?: 0.0)
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(
                this,
                this@OrderActivity.openMap,
                dialogView,
                false,
                alertDialog
            )
        }
        // funResult runs before the close animation, so a new permission request starts while the
        // dialog is still closing.
        dialogView.findViewById<Button>(R.id.retry).setOnClickListener {
            funResult()
            revealShow(
                this,
                this@OrderActivity.openMap,
                dialogView,
                false,
                alertDialog
            )
        }
        alertDialog?.setOnShowListener {
            revealShow(
                this,
                this@OrderActivity.openMap,
                dialogView,
                true,
                null
            )
        }
        alertDialog?.setOnKeyListener { _, keyCode, _ ->
            (keyCode == KeyEvent.KEYCODE_BACK).also {
                if (it) {
                    revealShow(
                        this,
                        this@OrderActivity.openMap,
                        dialogView,
                        false,
                        alertDialog
                    )
                }
            }
        }
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.show()

    }
}
