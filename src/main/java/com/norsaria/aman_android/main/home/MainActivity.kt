/*
 * Adds MainFragment to the container and wires each drawer item to close the drawer and start its
 * screen. Activity and permission results that arrive here are relayed to the fragment. When the
 * ServiceDelivered extra is set, a fragment lifecycle callback passes the Order extra to
 * InitEventsOrderConsumer once the fragment's view exists. Because the fragment is created fresh
 * in every onCreate, the field always refers to the instance currently shown.
 */
package com.norsaria.aman_android.main.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.norsaria.aman_android.R
import com.norsaria.aman_android.account.profile.ProfileActivity
import com.norsaria.aman_android.main.address.AddressListActivity
import com.norsaria.aman_android.main.balance.BalanceActivity
import com.norsaria.aman_android.main.coupons.CouponsActivity
import com.norsaria.aman_android.main.language.LanguageChangeActivity
import com.norsaria.aman_android.main.pages.PagesActivity
import com.norsaria.aman_android.main.previousOrder.PreviousOrderActivity
import com.norsaria.aman_android.utils.LocaleManager
import com.norsaria.aman_android.utils.logout
import kotlinx.android.synthetic.main.activity_main.*

/**
 * Hosts MainFragment and the drawer. MainFragment starts screens and asks for permissions through
 * this activity, so their results are handed on to it.
 */
class MainActivity : AppCompatActivity() {

    // Assigned in onCreate before any relay below can run. Reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var fragment: MainFragment

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // MainFragment has no no-arg constructor, so the framework must not re-create it from
        // saved state: none is passed on, and a new fragment is added every time.
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        fragment = MainFragment(this)
        // commit() runs asynchronously, so the fragment's view does not exist yet when onCreate
        // continues. This is why the bill is handed over from a lifecycle callback instead of
        // directly.
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()

        // Opened from the "delivered" notification: the order's bill is shown once the fragment's
        // view exists.
        if (intent.getBooleanExtra("ServiceDelivered", false)) {
            // Passing false limits the callback to fragments added directly to this manager, not
            // to their child fragments.
            supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                    // Unregistering on the first call means the order is handled once, even if the
                    // view is created again later.
                    fm.unregisterFragmentLifecycleCallbacks(this)
                    // Uses the fragment field rather than f; the Order extra may be null if the
                    // intent lacks it.
                    InitEventsOrderConsumer(fragment).accept(intent.getStringExtra("Order"))
                }
            }, false)
        }

        profile.setOnClickListener { open(Intent(this, ProfileActivity::class.java)) }
        // Finished and scheduled orders share one screen, and the "Data" extra tells it which list
        // to show.
        previous_orders.setOnClickListener { open(Intent(this, PreviousOrderActivity::class.java).putExtra("Data", "finished")) }
        scheduled_orders.setOnClickListener { open(Intent(this, PreviousOrderActivity::class.java).putExtra("Data", "scheduled")) }
        addresses.setOnClickListener { open(Intent(this, AddressListActivity::class.java)) }
        coupons.setOnClickListener { open(Intent(this, CouponsActivity::class.java)) }
        balance.setOnClickListener { open(Intent(this, BalanceActivity::class.java)) }
        privacy_policy.setOnClickListener { open(Intent(this, PagesActivity::class.java)) }
        language.setOnClickListener { open(Intent(this, LanguageChangeActivity::class.java)) }
        // Logout only closes the drawer and calls logout; it does not go through open, so no
        // screen is started here.
        logout.setOnClickListener {
            drawer_layout.closeDrawer(GravityCompat.START)
            logout(this)
        }
    }

    // Closes the drawer before starting the screen, so it is already shut when the user comes
    // back.
    private fun open(intent: Intent) {
        drawer_layout.closeDrawer(GravityCompat.START)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every request code is relayed unfiltered; the fragment decides which ones it handles.
        fragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are relayed the same way, for requests the fragment made through this
        // activity.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
