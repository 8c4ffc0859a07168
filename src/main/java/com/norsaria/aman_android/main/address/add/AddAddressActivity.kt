/*
 * Lets the user create a new saved address or edit an existing one by setting a name, a type
 * (home, work or other) and a location, then sends it to the server and returns the saved address
 * to the caller as JSON in the "Data" result extra. The `model` field is the shared state: the
 * launch extra fills it, click handlers, place autocomplete and the map dialog write into it, and
 * `check()` reads it before either save call. Opening the map first goes through
 * `checkPermission`. If location permission is missing, the flow continues in
 * `onRequestPermissionsResult`, which either opens the map dialog or shows a retry dialog that
 * asks again.
 */
package com.norsaria.aman_android.main.address.add

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.Place
import com.google.android.libraries.places.compat.Places
import com.google.gson.Gson
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.main.address.model.AddAddressResult
import com.norsaria.aman_android.main.address.model.AddressResult
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.PlaceAutocompleteAdapter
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

import java.io.IOException
import java.util.Locale

class AddAddressActivity : AppCompatActivity() {
    /**
     * Holds the pending save request so that its result handlers and `onDestroy` can dispose it.
     */
    private var disposable: Disposable? = null
    /**
     * The address being edited. It starts empty for a new address and is replaced by the parsed
     * launch extra when editing. Every UI handler writes into this object, so the save methods
     * send whatever it holds at click time.
     */
    var model: AddressResult.Data.Addresse = AddressResult.Data.Addresse()
    override fun attachBaseContext(base: Context) {
        // Resources are resolved through the wrapped context, so strings and layouts load in the
        // language `LocaleManager` picks.
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)
        // A "Data" extra switches the screen to edit mode: the button reads "save" and the model
        // comes from the JSON. The parsed `address_id` later decides between update and create.
        intent?.getStringExtra("Data")?.let {
            findViewById<Button>(R.id.add).text = resources.getString(R.string.save)
            model = Gson().fromJson(it, AddressResult.Data.Addresse::class.java)
            model.address_id = model.address_id
        }

        // Runs after the model is loaded so the fields and type highlight show the existing
        // values.
        init()
    }

    private fun init() {
        findViewById<EditText>(R.id.name).setText(model.title)
        findViewById<Button>(R.id.add).setOnClickListener {
            // A non-empty `address_id` means the address already exists on the server. Null or ""
            // means create.
            if (!model.address_id.isNullOrEmpty()) {
                updateAddress()
            } else {
                addAddress()
            }

        }
        // The saved type is shown at full opacity and the other two are dimmed to 0.2. A null or
        // unknown type matches no branch and leaves all three at their layout opacity.
        when (model.type) {
            "HOME" -> {
                findViewById<LinearLayout>(R.id.work).alpha = 0.2f
                findViewById<LinearLayout>(R.id.other).alpha = 0.2f
                findViewById<LinearLayout>(R.id.home).alpha = 1f
            }
            "WORK" -> {
                findViewById<LinearLayout>(R.id.work).alpha = 1f
                findViewById<LinearLayout>(R.id.other).alpha = 0.2f
                findViewById<LinearLayout>(R.id.home).alpha = 0.2f
            }
            "OTHER" -> {
                findViewById<LinearLayout>(R.id.work).alpha = 0.2f
                findViewById<LinearLayout>(R.id.other).alpha = 1f
                findViewById<LinearLayout>(R.id.home).alpha = 0.2f
            }
        }
        // Each type row repeats the same highlight and stores one of the three strings "HOME",
        // "WORK" or "OTHER" in `model.type`. These are the only values this screen writes there.
        findViewById<LinearLayout>(R.id.home).setOnClickListener {
            findViewById<LinearLayout>(R.id.work).alpha = 0.2f
            findViewById<LinearLayout>(R.id.other).alpha = 0.2f
            findViewById<LinearLayout>(R.id.home).alpha = 1f
            model.type = "HOME"
        }
        findViewById<LinearLayout>(R.id.work).setOnClickListener {
            findViewById<LinearLayout>(R.id.work).alpha = 1f
            findViewById<LinearLayout>(R.id.other).alpha = 0.2f
            findViewById<LinearLayout>(R.id.home).alpha = 0.2f
            model.type = "WORK"
        }
        findViewById<LinearLayout>(R.id.other).setOnClickListener {
            findViewById<LinearLayout>(R.id.work).alpha = 0.2f
            findViewById<LinearLayout>(R.id.other).alpha = 1f
            findViewById<LinearLayout>(R.id.home).alpha = 0.2f
            model.type = "OTHER"
        }

        findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(model.address)
        // Suggestions come from the Places geo data client with a filter that has no options set.
        val adapter = PlaceAutocompleteAdapter(
                this, Places.getGeoDataClient(this, null), null, AutocompleteFilter.Builder().build()
        )
        findViewById<AutoCompleteTextView>(R.id.searchAddress).setAdapter(adapter)
        // Picking a suggestion resolves its place id to a full place, then fills the model's
        // coordinates and address from it.
        findViewById<AutoCompleteTextView>(R.id.searchAddress).setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position)
            val placeId = item?.getPlaceId()
            Places.getGeoDataClient(this, null).getPlaceById(placeId!!).addOnCompleteListener {
                // A failed lookup (no network, for example) has no result to read.
                if (!it.isSuccessful) return@addOnCompleteListener
                // Only the first place in the returned buffer is read.
                val place: Place? = it.result?.get(0)
                // Coordinates are stored as strings. If the place or its latLng is null, they
                // become null, and `check()` then rejects the save.
                model.latitude = place?.latLng?.latitude?.toString()
                model.longitude = place?.latLng?.longitude?.toString()
                // The app's chosen language, or "en" when none is stored, sets the geocoder locale
                // so the address line matches the UI language.
                var language = LocaleManager(this).getLanguage()
                language = if (null != language) {
                    language
                } else {
                    "en"
                }
                val geocoder = Geocoder(this, Locale(language))
                // Offline, or for a spot the geocoder has no address for, the place's own address
                // is taken.
                val fromLocation = try {
                    // Asks for at most one result. A place with no latLng is looked up at 0.0,
                    // 0.0.
                    geocoder.getFromLocation(place?.latLng?.latitude
                            ?: 0.0, place?.latLng?.longitude ?: 0.0, 1)
                } catch (e: IOException) {
                    null
                }
                // With one geocoder result, its first address line wins. An empty list or a null
                // from the catch falls back to the place's own address text.
                model.address = fromLocation?.firstOrNull()?.getAddressLine(0) ?: place?.address?.toString()
                // The place buffer is released once read.
                it.result?.release()
                hideKeyboard(this)
            }
        }
        findViewById<ImageView>(R.id.openMap).setOnClickListener {
            // The map dialog opens right away only when both location permissions are already
            // granted.
            checkPermission { applyIfLocationEnabled() }
        }
    }

    /**
     * Validates, shows the loader and sends the model as an update. Success needs both the message
     * "success" and the exact update result string. The server's returned address, or the local
     * model if it sent none, becomes the "Data" result before the activity finishes.
     */
    private fun updateAddress() {
        if (!check()) return
        showLoading(this)
        hideKeyboard(this)
        // The request runs on the IO scheduler and its result arrives on the main thread, so the
        // handlers can touch views and show toasts.
        disposable = ApiService.Factory.create(this).updateAddress(model)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ it: AddAddressResult ->
                    if (it?.message == "success" && it.data?.result == "address_has_been_updated_successfully") {
                        model = it?.data?.address ?: model
                        val returnIntent = Intent()
                        returnIntent.putExtra("Data", Gson().toJson(model))
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    } else if (it?.errors?.global == "token_expired") {
                        logout(this)
                    } else if (it?.errors?.global == "token_invalid") {
                        tokenInvalid(this)
                    } else {
                        showToast(this, resources.getString(R.string.someError))
                    }
                    // Both the success and failure branches dispose the request and hide the
                    // loader, so the loader never outlives the reply.
                    disposable?.dispose()
                    dissmisLoading(this)
                }, {
                    disposable?.dispose()
                    dissmisLoading(this)
                    showToast(this, resources.getString(R.string.noInternet))
                })
    }

    /**
     * Passes only when the trimmed name is non-blank and the address, latitude and longitude are
     * all non-empty. The first failing rule shows its toast. Only a passing check copies the
     * trimmed name into `model.title`, for example "  Home " becomes "Home".
     */
    fun check(): Boolean {
        if (findViewById<EditText>(R.id.name).text.trim().isEmpty()) {
            showToast(this, resources.getString(R.string.name_is_require))
            return false
        } else if (model.address.isNullOrEmpty() || model.latitude.isNullOrEmpty() || model.longitude.isNullOrEmpty()) {
            showToast(this, resources.getString(R.string.location_is_require))
            return false
        }
        model.title = findViewById<EditText>(R.id.name).text.toString().trim()

        return true
    }

    /**
     * Same flow as `updateAddress`, but it calls `createAddress` and expects the "added" result
     * string instead.
     */
    private fun addAddress() {
        if (!check()) return
        showLoading(this)
        hideKeyboard(this)
        disposable = ApiService.Factory.create(this).createAddress(model)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .subscribe({ it: AddAddressResult ->
                    if (it?.message == "success" && it.data?.result == "address_has_been_added_successfully") {
                        model = it?.data?.address ?: model
                        val returnIntent = Intent()
                        returnIntent.putExtra("Data", Gson().toJson(model))
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    } else if (it?.errors?.global == "token_expired") {
                        logout(this)
                    } else if (it?.errors?.global == "token_invalid") {
                        tokenInvalid(this)
                    } else {
                        showToast(this, resources.getString(R.string.someError))
                    }
                    disposable?.dispose()
                    dissmisLoading(this)
                }, {
                    disposable?.dispose()
                    dissmisLoading(this)
                    showToast(this, resources.getString(R.string.noInternet))
                })
    }

    override fun onDestroy() {
        // A save still pending would answer a screen that is gone.
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Assigned only once a map dialog's map is ready. Being `lateinit`, reading it before that
     * throws.
     */
    lateinit var mMap: GoogleMap
    internal fun applyIfLocationEnabled() {
        showSelectLocationDialog()
    }

    /**
     * The map point currently under the dialog's centre. Select copies it into the model.
     */
    var centerLocation: LatLng? = null
    private fun showSelectLocationDialog() {
        // Local to one dialog, so each opening recentres the camera on the first location fix only
        // once.
        var firstCurrentLocation = true

        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_location, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        // Starts from the model's coordinates, with 0.0 for any coordinate not yet set.
        centerLocation = LatLng((model.latitude?.toDouble() ?: 0.0), (model.longitude?.toDouble() ?: 0.0))
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            // Cancel closes the dialog without touching the model, discarding the map position.
            revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, false, alertDialog)
        }
        // Copies the centre into the model, then reverse geocodes it in the device's default
        // locale and writes the first address line into both the search box and the model. Any
        // exception inside, such as index 0 of an empty result list, is caught, and the dialog
        // closes either way.
        dialogView.findViewById<Button>(R.id.select).setOnClickListener {
            try {
                if (centerLocation != null) {
                    model.latitude = centerLocation?.latitude.toString()
                    model.longitude = centerLocation?.longitude.toString()
                }

                val geocoder = Geocoder(this, Locale.getDefault())
                val fromLocation = geocoder.getFromLocation(centerLocation?.latitude
                        ?: 0.0, centerLocation?.longitude ?: 0.0, 1)

                findViewById<AutoCompleteTextView>(R.id.searchAddress).setText(fromLocation[0].getAddressLine(0))
                model.address = fromLocation[0].getAddressLine(0)
            } catch (e: Throwable) {
            }
            revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, false, alertDialog)

        }
        // The dialog layout may lack a map view. In that case no map is set up and Select uses the
        // starting coordinates.
        val mapView = dialogView.findViewById<MapView>(R.id.mapView)
        if (mapView != null) {

            // A MapView has to be forwarded lifecycle calls by its host. Inside a dialog they are
            // made by hand here: created and resumed on open...
            mapView.onCreate(null)
            mapView.onResume()
            // ...and paused and destroyed when the dialog closes.
            alertDialog.setOnDismissListener {
                mapView.onPause()
                mapView.onDestroy()
            }
            try {
                // Failure to initialise maps is only printed. The map setup below still proceeds.
                MapsInitializer.initialize(getApplicationContext());
            } catch (e: Exception) {
                e.printStackTrace();
            }
            mapView.getMapAsync { map ->
                map?.uiSettings?.isMapToolbarEnabled = false
                map?.uiSettings?.isCompassEnabled = false
                map?.uiSettings?.isMyLocationButtonEnabled = false
                // The my-location layer needs location permission. The only path into this dialog
                // runs after permission is granted.
                map?.isMyLocationEnabled = true
                map?.mapType = GoogleMap.MAP_TYPE_NORMAL
                // On the first location fix, the camera goes to the model's coordinates at zoom
                // 12. If either coordinate is exactly 0.0, as with an unset model, the device's
                // current location is used instead.
                map.setOnMyLocationChangeListener { currentLocation ->
                    if (firstCurrentLocation) {
                        firstCurrentLocation = false
                        centerLocation = LatLng((model.latitude?.toDouble()
                                ?: 0.0), (model.longitude?.toDouble() ?: 0.0))
                        if (centerLocation?.latitude == 0.0 || centerLocation?.longitude == 0.0) {
                            centerLocation = LatLng(currentLocation.latitude, currentLocation.longitude)
                        }
                        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLocation, 12f))
                    }
                }
                // Each time panning stops, the new camera target is stored, so Select takes the
                // point the user left the map on.
                map?.setOnCameraIdleListener {
                    centerLocation = map.cameraPosition?.target
                }
                mMap = map
            }
        }

        // Opening plays the reveal animation from the map icon. Every closing path goes through
        // `revealShow` with false and the dialog.
        alertDialog?.setOnShowListener {
            revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, true, null)
        }
        // Back is consumed so that closing runs through the reveal animation. Other keys keep
        // their default handling.
        alertDialog?.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, false, alertDialog)
                true
            } else {
                false
            }
        }
        // No title bar and a transparent window background, so only the inflated layout is
        // visible.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()
    }

    /**
     * Runs funResult only when both fine and coarse location are granted. Otherwise it requests
     * both under code 1001 and drops funResult, so onRequestPermissionsResult has to call
     * applyIfLocationEnabled itself.
     */
    internal fun checkPermission(funResult: () -> Unit) {


        val fineLocationResult = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocationResult = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (fineLocationResult == PackageManager.PERMISSION_GRANTED
                && coarseLocationResult == PackageManager.PERMISSION_GRANTED) {
            funResult()
        } else {
            ActivityCompat.requestPermissions(
                    this, arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            ), 1001
            )
        }

    }

    /**
     * Explains a denied permission. Its retry runs `funResult`, which here is `checkPermission`
     * again, so the system request repeats or the map opens if permission has been granted since.
     */
    private fun showRequestPermissionDialog(funResult: () -> Unit) {
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_request_permission, null)
        dialogBuilder.setView(dialogView)

        // The same no-title, transparent-background setup is applied both here and again below,
        // before the dialog is shown.
        val alertDialog = dialogBuilder.create()
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        centerLocation = LatLng((model.latitude?.toDouble() ?: 0.0), (model.longitude?.toDouble() ?: 0.0))
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, false, alertDialog)
        }
        // Retry runs funResult before closing; cancel only closes.
        dialogView.findViewById<Button>(R.id.retry).setOnClickListener {
            funResult()
            revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, false, alertDialog)

        }
        // Opens and closes with the same reveal animation from the map icon as the map dialog.
        alertDialog?.setOnShowListener {
            revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, true, null)
        }
        alertDialog?.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(this@AddAddressActivity, findViewById<ImageView>(R.id.openMap), dialogView, false, alertDialog)
                true
            } else {
                false
            }
        }
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()
    }

    /**
     * Receives the outcome of the location request made by `checkPermission` under code 1001.
     * Other request codes are ignored.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1001 -> {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()) {

                    // Finds the first result that is not granted. Null means every requested
                    // permission was granted.
                    val denied = grantResults.find {
                        it != PackageManager.PERMISSION_GRANTED
                    }
                    if (denied == null) {
                        // All is okay go on
                        applyIfLocationEnabled()
                    } else {
                        // Any denial, for example coarse granted but fine refused, shows the retry
                        // dialog instead of the map.
                        showRequestPermissionDialog {
                            checkPermission {
                                applyIfLocationEnabled()
                            }
                        }
                    }
                } else {
                    // An empty result, from a cancelled request, is treated the same as a denial.
                    showRequestPermissionDialog {
                        checkPermission {
                            applyIfLocationEnabled()
                        }
                    }
                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }
}
