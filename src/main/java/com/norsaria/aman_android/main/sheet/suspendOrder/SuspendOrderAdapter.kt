/*
 * Renders each complaint reason as a row showing its reason text, and tapping a row hands that
 * reason's key to selectItem. The adapter keeps the caller's list rather than a copy, so items the
 * owner adds show up once it is notified.
 */
package com.norsaria.aman_android.main.sheet.suspendOrder

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.sheet.suspendOrder.model.ComplaintReasonsModel

class SuspendOrderAdapter(private val data: MutableList<ComplaintReasonsModel.Data.ComplaintReason>?, val activity: Activity, val selectItem: (String?) -> Unit) : RecyclerView.Adapter<SuspendOrderAdapter.SuspendOrderViewHolder>() {
    override fun onBindViewHolder(holder: SuspendOrderViewHolder, position: Int) {
        // Any exception while binding is swallowed, so the row keeps whatever text it had when it
        // was recycled.
        try {
            val item = data?.get(position)
            holder.title.text = item?.reason;
            holder.container.setOnClickListener {
                // The item is captured at bind time, so a tap reports the key of the row as last
                // bound; a missing item or key reports null.
                selectItem(item?.key)

            }
        } catch (e: Throwable) {
            // binding failures are ignored
        }
    }

    /**
     * A null list counts as zero rows.
     */
    override fun getItemCount(): Int = data?.size ?: 0


    class SuspendOrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var container: RelativeLayout = view.findViewById(R.id.container)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuspendOrderViewHolder =
            SuspendOrderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_suspend_order, parent, false))


}
