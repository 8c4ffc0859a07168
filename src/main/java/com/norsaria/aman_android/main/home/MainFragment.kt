/*
 * Runs the customer home screen: a map with the user's marker and car markers, and cards that
 * follow the state of the user's current order. onViewCreated reads the stored user, starts the
 * map behind a location-permission check, wires the buttons and subscribes to the order streams
 * from Events. onStart taps the current-location button in code and calls hasOrder. hasOrder
 * stores the server's order in myCurrentOrder and orderProcess picks the cards, buttons and trip
 * timer from its status. Most event handlers show a toast and call hasOrder again. onDestroy
 * disposes every subscription, clears the timer handler and disconnects the socket.
 */
package com.norsaria.aman_android.main.home

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.mcxiaoke.koi.ext.cancelAll
import com.mcxiaoke.koi.ext.finish
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.Events
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.register.model.RegisterResult
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.api.socket.SocketClient
import com.norsaria.aman_android.api.socket.model.MoveResponse
import com.norsaria.aman_android.db.DatabaseHelper
import com.norsaria.aman_android.main.order.OrderActivity
import com.norsaria.aman_android.main.order.model.OrderResult
import com.norsaria.aman_android.main.sheet.suspendOrder.SuspendOrderSheet
import com.norsaria.aman_android.utils.FetchUrl
import com.norsaria.aman_android.utils.LocationUtil
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.animateStart
import com.norsaria.aman_android.utils.arabicToDecimal
import com.norsaria.aman_android.utils.createCustomMarker
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.getPref
import com.norsaria.aman_android.utils.getUrl
import com.norsaria.aman_android.utils.hideKeyboard
import com.norsaria.aman_android.utils.loadImage
import com.norsaria.aman_android.utils.loadResourceImage
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.putPref
import com.norsaria.aman_android.utils.revealShow
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showSnackbar
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The hosting MainActivity comes in through the constructor and is used directly for context,
 * preferences, dialogs, toasts and runOnUiThread, instead of the fragment's own activity lookup.
 */
class MainFragment(var activity: MainActivity) : Fragment() {

    /**
     * Runs the animation frames posted by moveCar; the no-argument Handler is bound to the looper
     * of the thread that builds the fragment.
     */
    val handler: Handler = Handler()
    // Builds the socket on connectivity changes; registered in onResume, unregistered in onPause.
    var mNetworkStateReceiver: BroadcastReceiver = NetworkStateReceiver(this)


    /**
     * Parsed from the "User" preference in onViewCreated; its image is turned into the user's map
     * marker by createCustomMarker.
     */
    var user: RegisterResult.Data.User? = null
    /**
     * Set by hasOrder when the server returns an order. Button listeners read it when clicked
     * rather than when set, so they always act on the latest order.
     */
    private var myCurrentOrder: OrderResult.Data.Order? = null
    private var urlNew: String? = null
    private var mMapView: MapView? = null
    private var neededDrawShortestPath: Boolean = true
    var lastOpened: Marker? = null
    /**
     * Read once, when the fragment is built, from the JSON stored under "CurrentLocation". It may
     * be null, and enabledLocation only draws a marker when it is not.
     */
    var userLocation: LatLng? = Gson().fromJson(Hawk.get("CurrentLocation", ""), LatLng::class.java)
    var mMap: GoogleMap? = null
    /**
     * Entries can be null because addMarker returns nothing before the map is ready. orderProcess
     * removes every marker and clears the list on each order refresh.
     */
    var carMarkers: MutableList<Marker?> = mutableListOf()
    var userMarker: Marker? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    /**
     * Cleared together with carMarkers in orderProcess.
     */
    var cars: MutableList<MoveResponse> = mutableListOf()
    /**
     * Carries the trip-timer chain. orderProcess calls cancelAll before each initTimer so that
     * only one chain updates time_text_view.
     */
    val timerHandler: Handler = Handler()
    /**
     * Set to true on every resume and on every tap of the current-location button.
     */
    var firstCurrentLocation: Boolean = false
    /**
     * Cached in onViewCreated; initTimer writes the elapsed time into it as "mm:ss".
     */
    var time_text_view: TextView? = null

    /**
     * Disconnected in onDestroy.
     */
    var mSocket: SocketClient? = null

    /**
     * Each Disposable below holds one Events subscription, so that initEvents and onDestroy can
     * dispose it before a new subscription replaces it.
     */
    private var no_provider_in_your_placeDisposable: Disposable? = null
    private var ServiceProviderAcceptedDisposable: Disposable? = null
    private var ServiceDeliveredDisposable: Disposable? = null
    private var ComplaintHasArisenDisposable: Disposable? = null
    private var provider_start_orderDisposable: Disposable? = null
    private var ServiceFinishedDisposable: Disposable? = null
    private var order_has_been_cancelled_by_adminDisposable: Disposable? = null
    private var logged_in_via_another_device: Disposable? = null
    private var upgrade_request_approved: Disposable? = null
    /**
     * Holds the bill request started by getBill; onDestroy disposes it.
     */
    var getBillDisposable: Disposable? = null
    /**
     * The hasOrder request in flight, if any.
     */
    private var hasOrderDisposable: Disposable? = null
    private var UpdateDisposable: Disposable? = null
    private var CreatedDisposable: Disposable? = null

    /**
     * Inflated without attaching to the container. Every later lookup goes through requireView, so
     * the helpers below only work once this view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept as a field so initTimer and the timer runnables can write to it without a lookup.
        time_text_view = view.findViewById<TextView>(R.id.time_text_view)

        // Read before the map is started so the marker callbacks already have the user's image.
        user = Gson().fromJson(activity.applicationContext.getPref("User"), RegisterResult.Data.User::class.java)
        //map
        activity.runOnUiThread {
            // Starts the map only after the location permission check passes; without the
            // permission it only sends the request.
            initMap(view, savedInstanceState)
        }

        //click events
        initViews()

        //Events
        initEvents()
        // Starts a 3000 ms countdown that ticks every 1000 ms.
        countDownTimer()
    }

    fun countDownTimer() {
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }
        }.start()
    }

    //move camera To Location
    private fun moveCameraToLocation(lng: LatLng, isUpdateMyLocation: Boolean = true) {
        // Posted to the UI thread so that callers off the main thread can use it. After the camera
        // animation starts, checkLocationService redraws the user marker at the camera target when
        // isUpdateMyLocation is true.
        activity.runOnUiThread {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(lng, LocationUtil.MapZoom))

            checkLocationService(isUpdateMyLocation)
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs the same listener as a real tap: the button is disabled and the permission check
        // runs. Once the permission is there, enabledLocation re-enables the button and draws the
        // user marker.
        requireView().findViewById<ImageView>(R.id.currentLocation).performClick()

        // Refreshes the order each time the fragment becomes visible, so the cards match the
        // server after returning from other screens.
        hasOrder()

    }

    /**
     * Slides a car marker in a straight line to finalPosition over 3000 ms, one frame about every
     * 16 ms on handler. Example: 1500 ms in, t is 0.5 and the marker sits halfway between its
     * start and the target.
     */
    fun moveCar(carMarker: Marker?, finalPosition: LatLng) {
        val mStartPosition = carMarker?.position

        val startTime = SystemClock.uptimeMillis()
        val duration: Long = 3000
        var runnable: Runnable? = null
        runnable = Runnable {
            // Capped at 1 so that the last frame lands exactly on finalPosition and the loop
            // stops.
            val t = Math.min(1f, (SystemClock.uptimeMillis() - startTime).toFloat() / duration)
            try {
                // With a null marker the start falls back to 0.0, but the safe call means nothing
                // is moved. Any exception while setting the position is ignored and the loop keeps
                // going.
                carMarker?.position = LatLng((mStartPosition?.latitude ?: 0.0) * (1 - t) + finalPosition.latitude * t,
                        (mStartPosition?.longitude ?: 0.0) * (1 - t) + finalPosition.longitude * t)
            } catch (e: Exception) {
            }
            // Repeat till progress is complete.
            if (t < 1) {
                // Post again 16ms later.
                runnable?.let { handler.postDelayed(it, 16) }
            } else {
                // Shows the marker once the slide is done.
                carMarker?.isVisible = !false
            }
        }
        // The first frame runs as soon as the handler gets to it; later frames come from the
        // re-post above.
        handler.post(runnable)
    }

    /**
     * Adds one car marker, drawn flat and anchored at its centre so the icon sits on the point.
     * Its title is the id, which removeCar matches on.
     */
    fun addCar(id: String, finalPosition: LatLng) {
        try {
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise. A posted block runs outside this try.
            activity.runOnUiThread {
                // Before the map is ready no marker is drawn.
                val carMarker = mMap?.addMarker(MarkerOptions().
                        position(LatLng(finalPosition.latitude, finalPosition.longitude))
                        .anchor(0.5f, 0.5f)
                        .flat(true)
                        .title(id)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(requireContext().resources, R.drawable.car))))
                // Appends even when addMarker returned nothing, so the list can hold null entries.
                carMarkers.add(carMarker)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Matching markers are removed from the map but stay in carMarkers. orderProcess clears the
     * list.
     */
    private fun removeCar(id: String) {
        // Checks every marker, so all markers that share the same id are removed.
        for (carMarker in carMarkers) {
            if (carMarker?.title == id) {
                carMarker?.remove()
            }
        }
    }

    /**
     * Moves the user's marker to finalPosition over 3000 ms with an ease-in, ease-out curve. The
     * header title is set to the address of the target first. Example: at 1500 ms the interpolator
     * gives 0.5, so the marker is halfway.
     */
    private fun moveMarker(myMarker: Marker, finalPosition: LatLng) {
        val mStartPosition = myMarker.position

        requireView().findViewById<TextView>(R.id.title).text = LocationUtil.getAddress(activity, finalPosition)

        // A new handler for each call, so two calls that overlap run two separate frame loops on
        // the same marker.
        val mHandler = Handler()
        val startTime = SystemClock.uptimeMillis()
        val duration: Long = 3000
        val interpolator: Interpolator = AccelerateDecelerateInterpolator()
        var runnable: Runnable? = null
        runnable = Runnable() {
            val elapsed = SystemClock.uptimeMillis() - startTime
            // Held at 1 once the duration has passed: past 1 the interpolator swings back below 1.
            val t = interpolator.getInterpolation(Math.min(1f, elapsed.toFloat() / duration))
            val currentPosition: LatLng = LatLng((1 - t) * mStartPosition.latitude + t * finalPosition.latitude,
                    (1 - t) * mStartPosition.longitude + t * finalPosition.longitude)
            // Each frame blends start and target with the eased t.
            myMarker?.position = currentPosition
            // Repeat till progress is complete.
            if (t < 1.0) {
                // Post again 16ms later.
                runnable?.let { mHandler.postDelayed(it, 16) }
            } else {
                // Shows the marker at the end of the animation.
                myMarker?.isVisible = !false
            }
        }
        mHandler.post(runnable)
    }

    /**
     * Uses request code 1003, so onRequestPermissionsResult knows to retry the map path. On
     * success funResult runs through enabledMapLocation.
     */
    fun checkMapPermission(funResult: () -> Unit) {
        checkPermission({
            enabledMapLocation(funResult)
        }, 1003)
    }

    /**
     * Uses request code 1002; once the permission is there, enabledLocation draws the user marker.
     */
    fun checkPermission() {
        checkPermission({
            enabledLocation()
        }, 1002)
    }

    /**
     * Runs funResult only when both fine and coarse location are granted. Otherwise it asks for
     * both under the given code and returns without running it.
     */
    private fun checkPermission(funResult: () -> Unit, code: Int = 1002) {
        var fineLocationCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fineLocationCheck == PERMISSION_GRANTED && coarseLocationCheck == PERMISSION_GRANTED) {
            funResult()
        } else {
            ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    code)
        }
    }

    /**
     * Handles only codes 1002 and 1003; other request codes fall through to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1002, 1003 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults.none { it != PERMISSION_GRANTED }) {
                    // After a grant the same check runs again; it now passes and continues into
                    // the map start (1003) or the marker drawing (1002).
                    if (requestCode == 1003) {
                        checkMapPermission {
                            initMapWithPermission()
                        }
                    } else {
                        checkPermission()
                    }
                } else {
                    // The snackbar action repeats the request for the same code, so the user can
                    // grant the permission without leaving the screen.
                    activity.showSnackbar(requireView().findViewById<RelativeLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), 0, {
                        if (requestCode == 1003) {
                            checkMapPermission {
                                initMapWithPermission()
                            }
                        } else {
                            checkPermission()
                        }
                    })
                }
                return
            }
        }
    }

    /**
     * Re-enables the current-location button that a tap disabled, then draws the user marker at
     * the stored userLocation.
     */
    fun enabledLocation() {
        try {
            requireView().findViewById<ImageView>(R.id.currentLocation).isEnabled = true

            if (userLocation != null) {
                // The bitmap is built from the user's image, or from "" when the user has none,
                // and handed to the lambda once ready; the map may still be missing at that point,
                // hence the check.
                activity.createCustomMarker(user?.image ?: "") {
                    if (mMap != null) {
                        //draw the source point
                        userMarker?.remove()
                        userMarker = null
                        userMarker = mMap?.addMarker(MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(it)))
                                .position(userLocation!!))
                        // Hides the logo once a real user marker is on the map.
                        requireView().findViewById<ImageView>(R.id.logo)?.visibility = View.INVISIBLE
                        // The marker is created at userLocation already, so this animation ends
                        // where it starts; it also writes the address into the title.
                        moveMarker(userMarker!!, userLocation!!)
                        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, LocationUtil.MapZoom))

                        requireView().findViewById<TextView>(R.id.title).text = LocationUtil.getAddress(activity, userLocation!!)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Runs the callback directly; it sits between the granted permission and the map start.
     */
    fun enabledMapLocation(funResult: () -> Unit) {
        funResult()
    }

    private fun initViews() {
        // Passes the JSON stored under "text" (the camera target saved by checkLocationService) to
        // OrderActivity as "Data". Request code 205 makes onActivityResult refresh the order when
        // the activity returns RESULT_OK.
        val gotoSearch = {
            val bundle = Bundle()
            bundle.putString("Data", Hawk.get("text", ""))
            val intent = Intent(activity, OrderActivity::class.java)
            intent.flags = 0
            intent.putExtras(bundle)
            activity.startActivityForResult(intent, 205)
        }
        // Both the search bar and the search card open the same screen.
        requireView().findViewById<CardView>(R.id.search).setOnClickListener {
            gotoSearch()
        }
        requireView().findViewById<CardView>(R.id.search_card).setOnClickListener {
            gotoSearch()
        }

        val currentLocation = requireView().findViewById<ImageView>(R.id.currentLocation)

        // Disabled until enabledLocation runs, which only happens once the permission is granted;
        // repeated taps cannot start overlapping requests.
        currentLocation.setOnClickListener {
            firstCurrentLocation = true
            currentLocation.isEnabled = false
            checkPermission()
        }


        // Opens the activity's navigation drawer from its start edge.
        requireView().findViewById<CardView>(R.id.menu).setOnClickListener {
            (activity.findViewById<DrawerLayout>(R.id.drawer_layout)).openDrawer(GravityCompat.START)
        }
    }

    //start Events
    fun initEvents() {

        // Old subscriptions are disposed first, so calling initEvents again never stacks a second
        // handler on the same stream. getBillDisposable and hasOrderDisposable are not touched
        // here.
        if (no_provider_in_your_placeDisposable != null) no_provider_in_your_placeDisposable!!.dispose()
        if (ServiceFinishedDisposable != null) ServiceFinishedDisposable!!.dispose()
        if (ServiceProviderAcceptedDisposable != null) ServiceProviderAcceptedDisposable!!.dispose()
        if (ServiceDeliveredDisposable != null) ServiceDeliveredDisposable!!.dispose()
        if (ComplaintHasArisenDisposable != null) ComplaintHasArisenDisposable!!.dispose()
        if (order_has_been_cancelled_by_adminDisposable != null) order_has_been_cancelled_by_adminDisposable!!.dispose()
        if (provider_start_orderDisposable != null) provider_start_orderDisposable!!.dispose()
        if (UpdateDisposable != null) UpdateDisposable!!.dispose()
        if (CreatedDisposable != null) CreatedDisposable!!.dispose()
        if (logged_in_via_another_device != null) logged_in_via_another_device!!.dispose()
        if (upgrade_request_approved != null) upgrade_request_approved!!.dispose()

        // Each handler below that calls initEvents again disposes its own subscription and
        // subscribes afresh. distinctUntilChanged drops a payload equal to the one just before it
        // within a single subscription, so resubscribing lets an identical next event through. The
        // another-device and upgrade handlers do not resubscribe, so a repeat of their
        // last payload is dropped.
        no_provider_in_your_placeDisposable = Events.event_no_provider_in_your_place().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            // Each order handler runs on the main thread because of observeOn, so it can update
            // views and toasts directly.
            activity.showToast(resources.getString(R.string.there_is_no_provider_now), ToastableType.Info)
            // Reloads the order so the cards leave the waiting state.
            hasOrder()
            initEvents()
        }, {
        })

        ServiceFinishedDisposable = Events.eventServiceFinished().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            // Reloads the order; once the order has ended, hasOrder gets no order and resets the
            // screen to trip selection.
            activity.showToast(resources.getString(R.string.the_order_done), ToastableType.Info)
            hasOrder()
            initEvents()
        }, {
        })

        // Reloads the order so orderProcess shows the provider card for the new status.
        ServiceProviderAcceptedDisposable = Events.eventServiceProviderAccepted().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            activity.showToast(resources.getString(R.string.driver_was_assigned), ToastableType.Info)
            hasOrder()
            initEvents()
        }, {
        })

        // Order changes only refresh the cards, with no toast.
        UpdateDisposable = Events.eventOrderUpdated().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            hasOrder()
            initEvents()
        }, {
        })

        // A resumed order ("create" broadcast) is shown as any other order change.
        CreatedDisposable = Events.eventOrderCreated().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            hasOrder()
            initEvents()
        }, {
        })

        // The event payload is the order JSON: InitEventsOrderConsumer reads its order_id, opens
        // that bill and refreshes the order.
        ServiceDeliveredDisposable = Events.eventServiceDelivered().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            // Unlike the other order handlers, this one does not call initEvents itself.
            InitEventsOrderConsumer(this).accept(it)
        }, {
        })

        ComplaintHasArisenDisposable = Events.eventComplaintHasArisen().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            // Shown as a warning; the order is then reloaded like the others.
            activity.showToast(resources.getString(R.string.there_is_complement_call_admin), ToastableType.Warning)
            hasOrder()
            initEvents()
        }, {
        })

        order_has_been_cancelled_by_adminDisposable = Events.event_order_has_been_cancelled_by_admin().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            // The reload that follows returns the order's new state or none.
            activity.showToast(resources.getString(R.string.order_has_been_cancelled_by_admin), ToastableType.Warning)
            hasOrder()
            initEvents()
        }, {
        })

        // Reloads the order so orderProcess starts the ride timer.
        provider_start_orderDisposable = Events.event_provider_start_order().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            activity.showToast(resources.getString(R.string.provider_start_order), ToastableType.Info)
            hasOrder()
            initEvents()
        }, {
        })

        logged_in_via_another_device = Events.eventLoggedInViaAnotherDevice().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            // Logs the user out the same way as a token_invalid reply to hasOrder.
            activity.tokenInvalid()
        }, {
        })

        upgrade_request_approved = Events.eventupgrade_request_approved().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            activity.showToast(resources.getString(R.string.joinAsProviderMsg), ToastableType.Warning)
            // finishAffinity closes this activity and the ones below it in the task, so Back
            // cannot return here after AccountActivity starts.
            activity.finishAffinity()
            activity.startActivity(Intent(activity, AccountActivity::class.java))
            activity.animateStart()
        }, {
        })

    }

    //end Events

    fun hasOrder() {
        // A newer request replaces one still running; onDestroy disposes the last.
        hasOrderDisposable?.dispose()
        // The loading indicator is dismissed in both the success and the error callback.
        activity.showLoading()
        activity.hideKeyboard()
        //send request
        hasOrderDisposable = ApiService.create(activity).hasOrder().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe({
            when {
                // A "success" reply with no order means the user has no active trip: the search
                // header comes back and the order cards, route markers and route line are removed.
                it.message == "success" -> {
                    if (it.data?.order != null) {
                        myCurrentOrder = it.data!!.order
                        orderProcess()
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.header).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.mainTitle).text = resources.getString(R.string.choose_trip_place)
                        requireView().findViewById<CardView>(R.id.order_cart).visibility = View.GONE
                        requireView().findViewById<CardView>(R.id.order_cart_wait).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.order_button).visibility = View.GONE
                        startMarker?.remove()
                        endMarker?.remove()
                        LocationUtil.shortestPathPolyline?.remove()
                    }
                }
                // An expired token logs the user out through the activity.
                it.errors?.global == "token_expired" -> {
                    activity.logout()
                }
                it.errors?.global == "token_invalid" -> {
                    activity.tokenInvalid()
                }
                // The account is gone on the server: the stored token, the stored user and the
                // local database user are cleared before the account screen opens.
                it.errors?.global == "this_account_does_not_exist" -> {
                    activity.putPref("Token", null)
                    activity.putPref("User", null)
                    DatabaseHelper(activity).deleteLocalUser()
                    activity.showToast(resources.getString(R.string.token_invalid), ToastableType.Warning)
                    activity.startActivity(Intent(activity, AccountActivity::class.java))
                    finish()
                }
                else -> {
                    activity.showToast(resources.getString(R.string.someError))
                }
            }

            //stop
            hasOrderDisposable?.dispose()
            activity.dissmisLoading()
        }, {
            // Retrofit raises HttpException for a non-2xx reply, which gets the generic error. Any
            // other failure, such as a network error, gets the no-internet message.
            if (it is HttpException) {
                activity.showToast(resources.getString(R.string.someError))
            } else {
                activity.showToast(resources.getString(R.string.noInternet))
            }
            //stop
            hasOrderDisposable?.dispose()
            activity.dissmisLoading()
        })
    }

    /**
     * Rebuilds the order UI from myCurrentOrder. All car markers are dropped first, and the header
     * is hidden for every status. A status that none of the branches below matches changes nothing
     * else.
     */
    private fun orderProcess() {
        for (carMarker in carMarkers) {
            carMarker?.remove()
        }
        carMarkers.clear()
        cars.clear()


        activity.runOnUiThread {
            if (myCurrentOrder?.current_latitude.isNullOrEmpty() || myCurrentOrder?.current_longitude.isNullOrEmpty() || myCurrentOrder?.destination_latitude.isNullOrEmpty() || myCurrentOrder?.destination_longitude.isNullOrEmpty()) {
            } else {
            }
        }

        requireView().findViewById<LinearLayout>(R.id.header).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.mainTitle).text = ""
        // No provider was found: the waiting card offers a cancel-search button that opens the
        // cancel confirmation.
        if (myCurrentOrder?.status == "service_provider_not_selected") {
            requireView().findViewById<CardView>(R.id.order_cart_wait).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.title1).text = activity.resources.getString(R.string.there_is_no_provider_now)
            requireView().findViewById<TextView>(R.id.title2).text = activity.resources.getString(R.string.you_can_cancel_your_order_if_you_do_not_want_to_wait)
            requireView().findViewById<TextView>(R.id.refuse_button_text).text = resources.getString(R.string.cancel_search)
            requireView().findViewById<CardView>(R.id.refuse_button).setOnClickListener {
                cancelOrder(myCurrentOrder?.order_id)
            }
        } else if (myCurrentOrder?.status == "service_provider_is_being_selected" || myCurrentOrder?.status == "pending_service_provider_approval" || myCurrentOrder?.status == "service_provider_selection_awaits") {
            Hawk.put("START_ORDER", null)
            requireView().findViewById<TextView>(R.id.refuse_button_text).text = resources.getString(R.string.cancel)
            requireView().findViewById<CardView>(R.id.order_cart_wait).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.title1).text = activity.resources.getString(R.string.we_are_processing_your_order)
            requireView().findViewById<TextView>(R.id.title2).text = activity.resources.getString(R.string.your_trip_will_start_soon)
            requireView().findViewById<CardView>(R.id.refuse_button).setOnClickListener {
                cancelOrder(myCurrentOrder?.order_id)
            }
        } else if (myCurrentOrder?.status == "service_provider_accepted") {
            requireView().findViewById<CardView>(R.id.order_cart).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.order_cart_wait).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.order_button).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.cancel_button).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.call_button).setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                startActivity(intent)
            }
            requireView().findViewById<CardView>(R.id.cancel_button).setOnClickListener {
                suspendOrder(myCurrentOrder?.order_id)
            }
            requireView().findViewById<RoundedImageView>(R.id.client_image).loadImage(myCurrentOrder?.service_provider?.image)
            requireView().findViewById<TextView>(R.id.provider_name).text = myCurrentOrder?.service_provider?.name
            //empty check
            requireView().findViewById<TextView>(R.id.description4)?.text = myCurrentOrder?.service_provider?.car_model
            requireView().findViewById<TextView>(R.id.description5)?.text = myCurrentOrder?.service_provider?.car_color
            // Plate text is the number, a space, then the three letters run together. Example:
            // number 1234 with letters A, B, C gives "1234 ABC".
            requireView().findViewById<TextView>(R.id.description2)?.text = "${myCurrentOrder?.service_provider?.car_plate_number} ${myCurrentOrder?.service_provider?.car_plate_letter_left}${myCurrentOrder?.service_provider?.car_plate_letter_middle}${myCurrentOrder?.service_provider?.car_plate_letter_right}"

            //start timer
            timerHandler.cancelAll()
            // For this status initTimer takes its order-start-date branch, so the empty string is
            // never read.
            initTimer("")
        } else if (myCurrentOrder?.status == "service_is_being_provided") {
            // The stamp is written only once, so later refreshes and restarts keep counting from
            // the first time this status was seen.
            if (Hawk.get<Any?>("START_ORDER", null) == null) {
                Hawk.put("START_ORDER", Date().time)
            }

            requireView().findViewById<CardView>(R.id.order_cart).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.order_cart_wait).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.order_button).visibility = View.VISIBLE
            // Once the service is being provided there is no cancel button.
            requireView().findViewById<CardView>(R.id.cancel_button).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.call_button).setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + myCurrentOrder?.service_provider?.phone)
                startActivity(intent)
            }
            requireView().findViewById<CardView>(R.id.cancel_button).setOnClickListener {
                suspendOrder(myCurrentOrder?.order_id)
            }
            requireView().findViewById<RoundedImageView>(R.id.client_image).loadImage(myCurrentOrder?.service_provider?.image)
            requireView().findViewById<TextView>(R.id.provider_name).text = myCurrentOrder?.service_provider?.name
            //empty check
            requireView().findViewById<TextView>(R.id.description4)?.text = myCurrentOrder?.service_provider?.car_model
            requireView().findViewById<TextView>(R.id.description5)?.text = myCurrentOrder?.service_provider?.car_color
            requireView().findViewById<TextView>(R.id.description2)?.text = "${myCurrentOrder?.service_provider?.car_plate_number} ${myCurrentOrder?.service_provider?.car_plate_letter_left}${myCurrentOrder?.service_provider?.car_plate_letter_middle}${myCurrentOrder?.service_provider?.car_plate_letter_right}"

            //start timer
            timerHandler.cancelAll()
            // The stamp was just ensured above, so the "0L" default is not used here; the stored
            // Long is passed on as text.
            initTimer(java.lang.String.valueOf(Hawk.get<Any>("START_ORDER", "0L")))
        }
        // The loading picture is set for every status, including those that match no branch.
        requireView().findViewById<ImageView>(R.id.load_image).loadResourceImage(R.drawable.load2)
    }

    /**
     * Each result either repeats a check that led here or, on cancel, offers a snackbar to retry.
     * Codes 251 and 252 lead to the location and map permission checks, and 205 (the search
     * screen) refreshes the order. Results for other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The LocationUtil.LocationCode result retries through checkPermission on RESULT_OK; on
        // cancel the snackbar repeats the current-location tap.
        if (requestCode == LocationUtil.LocationCode && resultCode == Activity.RESULT_OK) {
            checkPermission()
        } else if (requestCode == LocationUtil.LocationCode && resultCode == Activity.RESULT_CANCELED) {
            activity.showSnackbar(requireView().findViewById<RelativeLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), 0, {
                requireView().findViewById<ImageView>(R.id.currentLocation).performClick()
            })
        } else if (requestCode == 251 && resultCode == Activity.RESULT_OK) {
            checkPermission()
        } else if (requestCode == 251 && resultCode == Activity.RESULT_CANCELED) {
            activity.showSnackbar(requireView().findViewById<RelativeLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), 0, {
                checkPermission()
            })
        } else if (requestCode == 252 && resultCode == Activity.RESULT_OK) {
            checkMapPermission {
                initMapWithPermission()
            }
        } else if (requestCode == 252 && resultCode == Activity.RESULT_CANCELED) {
            activity.showSnackbar(requireView().findViewById<RelativeLayout>(R.id.mainContainer).id, resources.getString(R.string.thisPermissionIsReq), 0, {
                checkMapPermission {
                    initMapWithPermission()
                }
            })
        } else if (requestCode == 205 && resultCode == Activity.RESULT_OK) {
            hasOrder()
        }
    }

    /**
     * The chosen reason goes to SuspendReasonListener, which sends nothing for "0" (the sheet's
     * cancel). A null order_id sends nothing.
     */
    private fun suspendOrder(order_id: String?) {
        val bottomSheetDialog = SuspendOrderSheet.getInstance(activity) { reason -> order_id?.let { SuspendReasonListener(this, it)(reason ?: "0") } }
        // Shown through the activity's fragment manager under the tag "bottomSheetDialog".
        bottomSheetDialog.show(activity.supportFragmentManager, "bottomSheetDialog")
    }

    /**
     * Shows a confirmation dialog for cancelling the order. It cannot be dismissed by touching
     * outside, and Back closes it through the revealShow animation.
     */
    private fun cancelOrder(order_id: String?) {
        val dialogBuilder = AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_confirmation, null)
        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()
        // Not cancelable, so Back reaches the key listener below instead of closing the dialog
        // directly.
        alertDialog.setCancelable(false)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setOnShowListener {
            // Opens the dialog with a reveal animation anchored at the main title.
            activity.revealShow(requireView().findViewById<TextView>(R.id.mainTitle), dialogView, true, null)
        }
        alertDialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                // Returning true consumes the Back key, so only the reveal animation closes the
                // dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.revealShow(requireView().findViewById<TextView>(R.id.mainTitle), dialogView, false, alertDialog)

                    return true
                }
                return false
            }
        })
        dialogView.findViewById<TextView>(R.id.title).text = activity.resources.getString(R.string.cancel)
        dialogView.findViewById<TextView>(R.id.body).text = activity.resources.getString(R.string.do_you_really_want_to_cancel_order)
        // The dialog's own cancel button closes it without any request.
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            alertDialog.dismiss()
        }
        // The dialog stays open until the cancel succeeds. With a null order_id it only closes.
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener(order_id?.let { CancelOrderClickListener(this, it, alertDialog) } ?: CancelOrderDismissListener(alertDialog))

        alertDialog.show()
    }

    /**
     * Redraws the user marker at the current camera target. The country check decides whether the
     * target's address and position are also saved for the search screen.
     */
    fun checkLocationService(isUpdateMyLocation: Boolean = true) {
        try {
            activity.hideKeyboard()

            // When no country name is found, the not-supported message is hidden and only the
            // marker is moved; the title and the stored "text" stay as they were.
            if (LocationUtil.getCountryName(activity, mMap?.cameraPosition?.target) == null) {

                requireView().findViewById<TextView>(R.id.messageNotSupported).visibility = View.GONE

                if (isUpdateMyLocation) {
                    // The map may be gone by the time the bitmap is ready, so mMap is checked
                    // again inside the callback.
                    activity.createCustomMarker(user?.image ?: "") {
                        if (mMap != null) {
                            val userLocation = mMap?.cameraPosition?.target
                            if (userLocation != null) {
                                //draw the source point
                                userMarker?.remove()
                                userMarker = null
                                userMarker = mMap?.addMarker(MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(it)))
                                        .position(userLocation))
                                requireView().findViewById<ImageView>(R.id.logo)?.visibility = View.INVISIBLE
                            }
                        }
                    }
                }

            } else {

                // With a country name, the marker is redrawn and the address and position are
                // stored as well.
                if (isUpdateMyLocation) {
                    activity.createCustomMarker(user?.image ?: "") {
                        if (mMap != null) {
                            val userLocation = mMap?.cameraPosition?.target
                            if (userLocation != null) {
                                //draw the source point
                                userMarker?.remove()
                                userMarker = null
                                userMarker = mMap?.addMarker(MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(it)))
                                        .position(userLocation))

                                requireView().findViewById<TextView>(R.id.title).text = LocationUtil.getAddress(activity, userLocation)
                                // Saved as LatLng JSON; the search click in initViews sends it to
                                // OrderActivity as "Data".
                                Hawk.put("text", Gson().toJson(userLocation))
                                requireView().findViewById<ImageView>(R.id.logo)?.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Draws a route only when the current order has both destination coordinates; otherwise
     * nothing happens.
     */
    private fun drawLineLocation(from_shortest: LatLng, to_shortest: LatLng) {
        try {
            if ((myCurrentOrder != null && !myCurrentOrder!!.destination_latitude.isNullOrEmpty()) && (myCurrentOrder != null && !myCurrentOrder!!.destination_longitude.isNullOrEmpty())) {
                drawShortestPath(from_shortest, to_shortest)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Builds the directions URL from the two points and lets FetchUrl draw the result on the map.
     * Without a map nothing is fetched.
     */
    private fun drawShortestPath(from: LatLng, to: LatLng) {
        try {
            val url = activity.getUrl(from, to)

            mMap?.let { FetchUrl(activity, it).execute(url) }
        } catch (e: Throwable) {
        }
    }

    /**
     * Fetches one bill by id. The result goes to GetBillConsumer with funComplete, and on any
     * error funComplete still runs, so callers are always called back.
     */
    fun getBill(id: String, funComplete: () -> Unit) {
        activity.showLoading()

        //send request
        getBillDisposable = ApiService.create(activity).customer_bill(BaseApi.url + "orders/bills/customer_bill?bill_id=" + id).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).distinctUntilChanged().subscribe(GetBillConsumer(this, funComplete), {
            activity.dissmisLoading()
            funComplete()
            // Every error here gives the no-internet message; hasOrder is the one that handles
            // HttpException separately.
            activity.showToast(resources.getString(R.string.noInternet))
            getBillDisposable?.dispose()
        })
    }

    //init and draw the map

    private fun initMap(view: View, savedInstanceState: Bundle?) {
        // The map is only set up after the permission passes; if it is missing, setup resumes from
        // the permission or activity result.
        checkMapPermission {
            initMapWithPermission()
        }
    }

    fun initMapWithPermission() {
        mMapView = requireView().findViewById<MapView>(R.id.map)
        mMapView?.let {
            // The MapView misses the fragment's earlier lifecycle calls, so it is created and
            // resumed here by hand. Later onResume, onPause, onDestroy and onLowMemory are passed
            // on to it.
            it.onCreate(null)
            it.onResume()
            try {
                // A failure here is only logged, and map setup continues.
                MapsInitializer.initialize(activity.applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // mMap stays null until this callback runs, which is why its users either null-check
            // it or use safe calls. InitMapWithPermissionReady sets it, with the location, camera
            // and marker listeners.
            it.getMapAsync { googleMap ->
                InitMapWithPermissionReady(this).onMapReady(googleMap)

                // Tilt, rotation and the zoom buttons are turned off; pinch zoom and panning stay.
                googleMap.uiSettings.isTiltGesturesEnabled = false
                googleMap.uiSettings.isRotateGesturesEnabled = false

                googleMap.uiSettings.isZoomControlsEnabled = false

                //call Onmap loaded
                googleMap.setOnMapLoadedCallback {
                    // Removes the spinner once the map tiles are loaded, then draws the user
                    // marker at the stored location.
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    enabledLocation()
                }

            }
        }

    }

    /**
     * Paired with onPause: the connectivity receiver is registered here and removed there, so it
     * only runs while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        firstCurrentLocation = true
        // Passes the resume on to the MapView once it has been created.
        mMapView?.onResume()
        activity.registerReceiver(mNetworkStateReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * Shows elapsed time since the ride started (service_is_being_provided, timer is the
     * START_ORDER stamp in ms) or else since the order start date. One update is written now, one
     * more after a second, and then a runnable takes over every second. Example: 150000 ms gives
     * 2.5 minutes, so minutes "2" and seconds 0.5 × 60 = 30, shown as "02:30".
     */
    private fun initTimer(timer: String) {
        if (myCurrentOrder?.status == "service_is_being_provided") {
            if (myCurrentOrder != null && myCurrentOrder!!.order_id != null) {
                // Only reached with the START_ORDER stamp that orderProcess stores just before
                // calling; a negative difference, with a clock behind the stamp, is held at 0.
                val elapsed = Date().time - timer.toLong()
                val dDiff = if (elapsed < 0) {
                    0
                } else {
                    elapsed
                }.toDouble()

                var minutes: String? = (dDiff / (1000 * 60)).toString()
                var seconds: String? = "0"
                val fractionDigits: String?
                if (minutes!!.contains(".")) {
                    // The text after the decimal point is read back as a fraction of a minute,
                    // turned into whole seconds from 0 to 59.
                    fractionDigits = minutes.split(".")[1]
                    minutes = minutes.split(".")[0]
                    if (fractionDigits.isNotEmpty()) {
                        val fraction = "0.$fractionDigits".toDouble()
                        seconds = (fraction * 60).toInt().toString()
                    }
                }

                if (seconds!!.length > 2) seconds = seconds.substring(0, 2)
                // Under a minute, minutes are forced to 0. Below 0.001 Double.toString uses E
                // notation: 1 ms gives "1.6666666666666667E-5", whose part before the point, "1",
                // would otherwise show as a minute.
                if (dDiff < 1 * 60 * 1000) minutes = "0"

                // Both parts are zero-padded to two digits and the text is passed through
                // arabicToDecimal before display.
                time_text_view?.text = "${"%02d".format(minutes.toInt())}:${"%02d".format(seconds.toInt())}".arabicToDecimal()
                // A refresh one second later, computed the same way; RideStartTimerRunnable then ticks
                // it every second.
                timerHandler.postDelayed({
                    val nextElapsed = Date().time - timer.toLong()
                    val diff = if (nextElapsed < 0) 0 else nextElapsed
                    val diffMillis = diff.toDouble()

                    var nextMinutes: String? = (diffMillis / (1000 * 60)).toString()
                    var nextSeconds: String? = "0"
                    val nextFractionDigits: String?
                    if (nextMinutes!!.contains(".")) {
                        nextFractionDigits = nextMinutes.split(".")[1]
                        nextMinutes = nextMinutes.split(".")[0]
                        if (nextFractionDigits.isNotEmpty()) {
                            val nextFraction = "0.$nextFractionDigits".toDouble()
                            nextSeconds = (nextFraction * 60).toInt().toString()
                        }
                    }

                    if (nextSeconds!!.length > 2) nextSeconds = nextSeconds.substring(0, 2)
                    if (diffMillis < 1 * 60 * 1000) nextMinutes = "0"

                    time_text_view?.text = "${"%02d".format(nextMinutes.toInt())}:${"%02d".format(nextSeconds.toInt())}".arabicToDecimal()
                    // From here RideStartTimerRunnable, given the same stamp, keeps the display
                    // ticking every second.
                    timerHandler.postDelayed(RideStartTimerRunnable(this, timer), 1000)
                }, 1000)
            }
        } else {
            if (myCurrentOrder != null && myCurrentOrder!!.order_id != null) {
                // The order's start date and time are joined and parsed as "dd/MM/yyyy HH:mm" in
                // the device's default time zone and locale. Seconds in the server time are not
                // part of the format, so the display counts from the start of that minute.
                val date = SimpleDateFormat("dd/MM/yyyy HH:mm").parse("${myCurrentOrder?.order_start_date} ${myCurrentOrder?.order_start_time}")
                val elapsed = Date().time - (date?.time ?: 0)
                val dDiff = if (elapsed < 0) {
                    0
                } else {
                    elapsed
                }.toDouble()

                var minutes: String? = (dDiff / (1000 * 60)).toString()
                var seconds: String? = "0"
                val fractionDigits: String?
                if (minutes!!.contains(".")) {
                    fractionDigits = minutes.split(".")[1]
                    minutes = minutes.split(".")[0]
                    if (fractionDigits.isNotEmpty()) {
                        val fraction = "0.$fractionDigits".toDouble()
                        seconds = (fraction * 60).toInt().toString()
                    }
                }

                if (seconds!!.length > 2) seconds = seconds.substring(0, 2)
                // Same under-a-minute rule as the ride branch.
                if (dDiff < 1 * 60 * 1000) minutes = "0"

                time_text_view?.text = "${"%02d".format(minutes.toInt())}:${"%02d".format(seconds.toInt())}".arabicToDecimal()
                timerHandler.postDelayed({
                    // The start date is parsed again here because the runnable runs later and
                    // reads myCurrentOrder as it is then.
                    val startDate = SimpleDateFormat("dd/MM/yyyy HH:mm").parse("${myCurrentOrder?.order_start_date} ${myCurrentOrder?.order_start_time}")
                    val nextElapsed = Date().time - (startDate?.time ?: 0)
                    val diff = if (nextElapsed < 0) 0 else nextElapsed
                    val diffMillis = diff.toDouble()

                    var nextMinutes: String = (diffMillis / (1000 * 60)).toString()
                    var nextSeconds: String = "0"
                    val nextFractionDigits: String?
                    if (nextMinutes.contains(".")) {
                        nextFractionDigits = nextMinutes.split(".")[1]
                        nextMinutes = nextMinutes.split(".")[0]
                        if (nextFractionDigits.isNotEmpty()) {
                            val nextFraction = "0.$nextFractionDigits".toDouble()
                            nextSeconds = (nextFraction * 60).toInt().toString()
                        }
                    }

                    if (nextSeconds.length > 2) nextSeconds = nextSeconds.substring(0, 2)
                    if (diffMillis < 1 * 60 * 1000) nextMinutes = "0"

                    time_text_view?.text = "${"%02d".format(nextMinutes.toInt())}:${"%02d".format(nextSeconds.toInt())}".arabicToDecimal()
                    // OrderStartTimerRunnable continues the order-start count every second after
                    // this update.
                    timerHandler.postDelayed(OrderStartTimerRunnable(this), 1000)
                }, 1000)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        try {
            // unregisterReceiver throws if the receiver is not registered, so a pause without a
            // matching registration is ignored.
            activity.unregisterReceiver(mNetworkStateReceiver)
        } catch (e: Throwable) {
        }
        // Pauses the map only if it was created.
        mMapView?.onPause()
    }

    override fun onDestroy() {
        // Stops the socket before the map and subscriptions are torn down.
        mSocket?.disconnect()
        // The trip timer re-posts itself every second.
        timerHandler.cancelAll()
        // Destroys the MapView; after this the map and its markers are not used.
        mMapView?.onDestroy()
        // Disposes every Events subscription together with the bill and hasOrder requests, so no
        // handler touches the destroyed view.
        if (no_provider_in_your_placeDisposable != null) no_provider_in_your_placeDisposable!!.dispose()
        if (ServiceProviderAcceptedDisposable != null) ServiceProviderAcceptedDisposable!!.dispose()
        if (ServiceDeliveredDisposable != null) ServiceDeliveredDisposable!!.dispose()
        if (ComplaintHasArisenDisposable != null) ComplaintHasArisenDisposable!!.dispose()
        if (provider_start_orderDisposable != null) provider_start_orderDisposable!!.dispose()
        if (ServiceFinishedDisposable != null) ServiceFinishedDisposable!!.dispose()
        if (order_has_been_cancelled_by_adminDisposable != null) order_has_been_cancelled_by_adminDisposable!!.dispose()
        if (getBillDisposable != null) getBillDisposable!!.dispose()
        if (UpdateDisposable != null) UpdateDisposable!!.dispose()
        if (CreatedDisposable != null) CreatedDisposable!!.dispose()
        if (logged_in_via_another_device != null) logged_in_via_another_device!!.dispose()
        if (upgrade_request_approved != null) upgrade_request_approved!!.dispose()
        if (hasOrderDisposable != null) hasOrderDisposable!!.dispose()
        super.onDestroy()
    }

    /**
     * Passes the low-memory call on to the MapView so it can free its cache.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }
}
