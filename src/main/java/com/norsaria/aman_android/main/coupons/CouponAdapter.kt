/*
 * Binds a nullable list of coupons to rows of the item_coupon layout, showing each coupon's code
 * and name and passing the tapped coupon to the selectItem callback. The list is held by
 * reference, so the owner adds to it and then calls notifyDataSetChanged to show new rows; a null
 * list gives zero rows.
 */
package com.norsaria.aman_android.main.coupons

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.coupons.model.CouponsResult

class CouponAdapter(
    private val data: MutableList<CouponsResult.Data.Coupon?>?,
    val activity: Activity,
    val isSelectMode: Boolean = false,
    val selectItem: (CouponsResult.Data.Coupon?) -> Unit
) : RecyclerView.Adapter<CouponAdapter.CouponViewHolder>() {

    /**
     * Finds the row's views once at creation, so binding only has to set their contents.
     */
    class CouponViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.name)
        var type: TextView = view.findViewById(R.id.type)
        var image: ImageView = view.findViewById(R.id.image)
        var container: LinearLayout = view.findViewById(R.id.container)
        var check: ImageView = view.findViewById(R.id.check)
    }

    override fun onBindViewHolder(holder: CouponViewHolder, position: Int) {
        try {
            // A null list or a null entry leaves both texts null, so that row shows empty.
            val item = data?.get(position)
            holder.type.text = item?.coupon_code
            holder.name.text = item?.name

            holder.container.setOnClickListener { selectItem.invoke(item) }
            // The image is visible only when the adapter was built in select mode.
            if (isSelectMode) holder.image.visibility = View.VISIBLE
            else holder.image.visibility = View.GONE
            // The check drawable follows the coupon's choose flag, and a null coupon counts as not
            // chosen.
            if (item?.choose == true) {
                holder.check.setImageDrawable(activity.resources.getDrawable(R.drawable.f8))
            } else {
                holder.check.setImageDrawable(activity.resources.getDrawable(R.drawable.f3))
            }
        } catch (e: Throwable) {
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
        return CouponViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
        )
    }
}
