/*
 * Shows a list of addresses in a RecyclerView, each row with a type icon, a title, the address
 * text and a check mark for the chosen entry. Tapping a row passes the address and its coordinates
 * to the caller's callbacks. Long-pressing opens a bottom sheet whose edit and delete actions hand
 * that same address back. The adapter keeps no state beyond the list it was given:
 * onCreateViewHolder inflates a row, the holder caches its views, and onBindViewHolder fills them
 * and sets fresh listeners for each position.
 */
package com.norsaria.aman_android.main.address

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.address.model.AddressResult

/**
 * The list itself, or any entry in it, may be null; the four callbacks are the only way row
 * actions reach the caller.
 */
class AddressAdapter(
        private val data: List<AddressResult.Data.Addresse?>?,
        val activity: Activity,
        val edit: (AddressResult.Data.Addresse?) -> Unit,
        val delete: (AddressResult.Data.Addresse?) -> Unit,
        val selectItem: (AddressResult.Data.Addresse?) -> Unit,
        val selectLocation: (LatLng) -> Unit) : RecyclerView.Adapter<AddressAdapter.AddressViewHolder>() {



    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        // Anything thrown while binding is caught and ignored, so the row keeps whatever had been
        // set before the throw.
        try {
            // A null list or null entry gives a null address, and the texts below are then set to
            // null.
            val address = data?.get(position)
            // Any other type, or null, shows the layout's own icon (e7), as a new row does, rather
            // than whatever the recycled holder showed last.
            when (address?.type) {
                "HOME" -> holder.image.setImageDrawable(activity.resources.getDrawable(R.drawable.e6))
                "WORK" -> holder.image.setImageDrawable(activity.resources.getDrawable(R.drawable.e3))
                "OTHER" -> holder.image.setImageDrawable(activity.resources.getDrawable(R.drawable.e7))
                else -> holder.image.setImageDrawable(activity.resources.getDrawable(R.drawable.e7))
            }
            holder.name.text = address?.title
            holder.address.text = address?.address
            holder.container.setOnLongClickListener {
                showBottomSheet(address)
                // Consumed, so releasing does not also pick the address.
                return@setOnLongClickListener true
            }
            holder.container.setOnClickListener {
                selectItem(address)
                // selectItem runs before selectLocation, and a null coordinate falls back to 0.0;
                // an address with no latitude yields LatLng(0.0, longitude).
                selectLocation(LatLng(address?.latitude?.toDouble() ?: 0.0,address?.longitude?.toDouble() ?: 0.0))
            }

            // Both branches are needed because holders are reused; without GONE, a recycled row
            // would keep an earlier row's check mark.
            if (address?.choose == true)
            {
                holder.check.visibility=View.VISIBLE
            }
            else
            {
                holder.check.visibility=View.GONE

            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The argument is the address itself, passed unchanged to either callback, and the sheet is
     * closed after each action.
     */
    fun showBottomSheet(address: AddressResult.Data.Addresse?) {
        val mBottomSheetDialog = BottomSheetDialog(activity)
        // Inflated without a parent, since the dialog supplies the container once setContentView
        // is called.
        val sheetView = activity.layoutInflater.inflate(R.layout.sheet_edit, null)
        mBottomSheetDialog.setContentView(sheetView)
        mBottomSheetDialog.show()

        val edit = sheetView.findViewById<LinearLayout>(R.id.basket_edit)
        val delete = sheetView.findViewById<LinearLayout>(R.id.basket_delete)
        edit.setOnClickListener {
            this.edit.invoke(address)
            mBottomSheetDialog.dismiss()
        }
        delete.setOnClickListener {
            this.delete.invoke(address)
            mBottomSheetDialog.dismiss()
        }
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return data?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false)

        return AddressViewHolder(view)
    }

    /**
     * Each child view is looked up once per inflated row, so binding does not search the view tree
     * again.
     */
    class AddressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.name)
        var address: TextView = view.findViewById(R.id.address)
        var image: ImageView = view.findViewById(R.id.image)
        var container: LinearLayout = view.findViewById(R.id.container)
        var check: ImageView = view.findViewById(R.id.check)

    }
}
