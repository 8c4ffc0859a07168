/*
 * Lists service choices as cards showing a name and image; tapping one reports it through
 * selectItem, marks it as the only chosen entry, redraws the list so its card takes the chosen
 * background, and writes the expected trip cost into costText. The list is held by reference, so
 * items its owner adds appear once a redraw is asked for.
 */
package com.norsaria.aman_android.main.sheet.chooseCar

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.sheet.upgradeProfile.model.ServicesResult
import com.norsaria.aman_android.utils.loadImage
import java.util.Locale

class ChooseCarAdapter(
    private val data: MutableList<ServicesResult.Data.Service>?,
    val activity: Activity,
    var costText: TextView,
    var distance: Double,
    val selectItem: (service: ServicesResult.Data.Service?) -> Unit
) : RecyclerView.Adapter<ChooseCarAdapter.ChooseCarViewHolder>() {

    override fun onBindViewHolder(holder: ChooseCarViewHolder, position: Int) {
        try {
            val service = data?.get(position)
            holder.name.text = service?.name
            holder.image.loadImage(service?.image)

            holder.container.setOnClickListener {
                selectItem(service)
                // Clearing every flag before setting the tapped one keeps at most one service
                // chosen; notifyDataSetChanged then rebinds all rows so the old card loses its
                // highlight.
                data?.forEach { it?.choose = false }
                service?.choose = true
                notifyDataSetChanged()
                // Cost is initial_price plus distance times price_per_km, e.g. 10 + 4.5 × 2 = 19,
                // shown as "19.00"; a missing price_per_km adds nothing.
                val distancePrice =
                    distance * (service?.price_per_km?.toDouble() ?: 0.0)
                val cost = service?.initial_price?.toDouble()?.plus(distancePrice)?.toFloat()
                // Locale.ENGLISH keeps a dot decimal and Western digits whatever the app's locale
                // is.
                val text = String.format(Locale.ENGLISH, "%.02f", cost)
                costText.text =
                    activity.resources.getString(R.string.theExpectedCostOfTheTrip) + " " + text + " SAR"
            }
            // Both branches set the background because a recycled holder still carries the last
            // row's background.
            if (service?.choose == true)
                holder.container.background =
                    activity.resources.getDrawable(R.drawable.choose_car_background)
            else
                holder.container.background =
                    activity.resources.getDrawable(android.R.color.white)
        } catch (t: Throwable) {


        }
    }

    class ChooseCarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.name)
        var image: ImageView = view.findViewById(R.id.image)
        var container: CardView = view.findViewById(R.id.container)
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount(): Int = data?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChooseCarViewHolder =
        ChooseCarViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_choose_car, parent, false)
        )
}
