/*
 * Binds a list of past or scheduled orders to order cards in a RecyclerView and runs two per-row
 * server actions from those cards. Each row shows the id, dates, amounts, vehicle type and both
 * addresses, and isSchedule chooses between a cancel button and the price and rating controls. The
 * cancel button opens a bottom sheet whose result drives a suspend request; on success the order
 * is removed from the shared data list and the whole list is redrawn. The rating button fetches
 * the customer bill, shows it in a details dialog, and marks the row as rated when the dialog
 * reports true. Both requests run on the io scheduler, deliver on the main thread and show the
 * activity's loading indicator while they run.
 */
package com.norsaria.aman_android.main.previousOrder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.norsaria.aman_android.R
import com.norsaria.aman_android.api.ApiService
import com.norsaria.aman_android.api.basic.BaseApi
import com.norsaria.aman_android.main.order.model.OrderResult
import com.norsaria.aman_android.main.sheet.suspendOrder.SuspendOrderSheet
import com.norsaria.aman_android.utils.LocationUtil
import com.norsaria.aman_android.utils.NorsariaConfigUtil
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.logout
import com.norsaria.aman_android.utils.showDetailsDialog
import com.norsaria.aman_android.utils.showLoading
import com.norsaria.aman_android.utils.showToast
import com.norsaria.aman_android.utils.tokenInvalid

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The adapter edits data in place when an order is suspended or rated, and a null list shows zero
 * rows. The activity supplies resources, the fragment manager and the host for dialogs, toasts and
 * the loading indicator.
 */
class OrderAdapter(
    private var data : MutableList<OrderResult.Data.Order>?,
    val activity: PreviousOrderActivity,
    private val isSchedule : Boolean
) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>()
{

    /**
     * Looks up each card view once per holder, so binding only sets text, visibility and
     * listeners.
     */
    class OrderViewHolder(view : View) : RecyclerView.ViewHolder(view){

        var timeAgo : TextView = view.findViewById(R.id.date_text)
        var startDate : TextView = view.findViewById(R.id.date_text2)
        var car_type : TextView = view.findViewById(R.id.car_type)
        var cost : TextView = view.findViewById(R.id.price)
        var paid : TextView = view.findViewById(R.id.price2)
        var address : TextView = view.findViewById(R.id.address)
        var address_to : TextView = view.findViewById(R.id.address_to)
        var order_id : TextView = view.findViewById(R.id.order_id)
        var price_section : LinearLayout = view.findViewById(R.id.price_section)
        var cancel : CardView = view.findViewById(R.id.cancel)
        var rating : CardView = view.findViewById(R.id.rating)

    }


    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {

        try {

            // A null list gives a null order, so the fields below bind as empty text, or as the
            // text null inside the string templates.
            val order = data?.get(position)

            holder.order_id.text = order?.order_id
            holder.startDate.text = "${order?.order_start_date}  ${order?.order_start_time}"
            holder.timeAgo.text = order?.order_start_time_ago
            holder.car_type.text = order?.car_type?.name
            // Both amounts get the currency string appended, so a payment_amount of 25 shows as 25
            // followed by R.string.RS.
            holder.cost.text = "${order?.payment_amount} ${activity.resources.getString(R.string.RS)}"
            holder.paid.text = "${order?.customer_payment_amount} ${activity.resources.getString(R.string.RS)}"
            // A missing or malformed coordinate falls back to 0.0, so the address is looked up for
            // that point rather than left blank, and the rest of the row is still bound.
            holder.address.text = LocationUtil.getAddress(activity , LatLng(order?.current_latitude?.toDoubleOrNull() ?: 0.0 , order?.current_longitude?.toDoubleOrNull() ?: 0.0 ))
            holder.address_to.text = LocationUtil.getAddress(activity , LatLng(order?.destination_latitude?.toDoubleOrNull() ?: 0.0 , order?.destination_longitude?.toDoubleOrNull() ?: 0.0 ))

            // Scheduled rows hide the price section and show the cancel button; other rows hide
            // the cancel button.
            if (isSchedule) {
                holder.price_section.visibility = View.GONE
                holder.cancel.visibility = View.VISIBLE
                holder.cancel.setOnClickListener {
                    suspendOrder(order?.order_id , position )
                }
            }else{
                holder.cancel.visibility = View.GONE
            }

            // The rating card appears only for non-scheduled orders whose customer_rating is null
            // or empty.
            if (order?.customer_rating.isNullOrEmpty() && !isSchedule)
                holder.rating.visibility = View.VISIBLE
            else
                holder.rating.visibility = View.GONE

            holder.rating.setOnClickListener {
                getBill(order?.order_id){
                    if (it){
                        // it.toString() stores the text true, which is non-empty, so after the
                        // redraw the check above hides this row's rating card.
                        data?.get(position)?.customer_rating = it.toString()
                        activity.runOnUiThread {
                            notifyDataSetChanged()
                        }
                    }
                }
            }

        }catch (e : Throwable){

        }
    }

    /**
     * Builds the bill URL by appending the id to the query string, so id 42 gives BaseApi.url plus
     * orders/bills/customer_bill?bill_id=42, and a null id is appended as the text null.
     * funComplete receives the dialog's result on success and false when the request fails or the
     * server rejects it.
     */
    fun getBill(id : String? , funComplete : (it : Boolean) -> Unit){
        // Declared before it is assigned so the subscribe callbacks can dispose of their own
        // subscription once a result or an error arrives.
        var getBillDisposable : Disposable? = null
        showLoading(activity)
        getBillDisposable = ApiService. create(activity)
            .customer_bill(BaseApi.url + "orders/bills/customer_bill?bill_id=" + id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .subscribe({ result ->
                getBillDisposable?.dispose()
                // Success is matched without regard to case, so SUCCESS and Success also open the
                // dialog.
                if (result.message.equals("success" , true)){
                activity.runOnUiThread {
                    showDetailsDialog(activity , result){
                        funComplete.invoke(it)
                    }
                }
            }else{

                // The server's error text goes to NorsariaConfigUtil.checkMessage first, and the
                // caller is still told false afterwards.
                NorsariaConfigUtil.checkMessage(activity , result.errors?.global){
                    showToast(activity , activity.resources.getString(R.string.noInternet))
                }
                funComplete.invoke(false)

            }
                // Closes the loading indicator after either the success branch or the rejection
                // branch.
                dissmisLoading(activity)
            }, { error ->

                dissmisLoading(activity)
                funComplete.invoke(false)
                showToast(activity , activity.resources.getString(R.string.noInternet))
                getBillDisposable?.dispose()

            })
    }

    /**
     * position is accepted, but the removal below matches on order_id instead.
     */
    fun suspendOrder(order_id: String? , position: Int) {

        val bottomFragment = SuspendOrderSheet.getInstance(activity){
           // A sheet result of "0" sends nothing. Any other value goes to the server with the
           // order id, and a null value or null id is sent as an empty string.
           if (it != "0"){
               var  suspendDisposable : Disposable? = null
               showLoading(activity)
               suspendDisposable = ApiService. create(activity)
                   .suspendOrder(order_id ?: "" , it ?: "")
                   .observeOn(AndroidSchedulers.mainThread())
                   .subscribeOn(Schedulers.io())
                   .distinctUntilChanged()
                   .subscribe({ result ->  if (result.message.equals("success" , true)){

                       // Only this exact result string counts as a completed suspension. Any other
                       // successful reply shows the server message as a warning and leaves the
                       // list unchanged.
                       if (result.data?.result == "complaint_sent_successfully_and_order_is_now_suspended"){
                           showToast(activity , activity.resources.getString(R.string.order_has_cancel_success) , ToastableType.Success )

                           // Removed by id: the row's position may have changed since the sheet opened.
                           data?.removeAll { it.order_id == order_id }
                           notifyDataSetChanged()

                       }else{
                           showToast(activity , result.message ?: "" , ToastableType.Warning )
                       }

                   }else{

                       // Session errors go to their own helpers: token_expired logs out and
                       // token_invalid calls tokenInvalid. Every other error shows a generic
                       // message.
                       if (result.errors?.global == "token_expired") {
                           logout(activity)
                       }else  if (result.errors?.global == "token_invalid"){
                           tokenInvalid(activity)
                       }else {
                           showToast(activity, activity.resources.getString(R.string.someError))
                       }

                   }
                       // Runs after every reply branch, so the loading indicator closes whichever
                       // branch ran.
                       dissmisLoading(activity)
                       suspendDisposable?.dispose()
                   }, { error ->

                       dissmisLoading(activity)
                       // Any stream error closes the loading indicator and disposes of the
                       // subscription, just as a reply does, and then shows the no-internet toast.
                       suspendDisposable?.dispose()
                       showToast(activity , activity.resources.getString(R.string.noInternet))

                   })
           }
        }
        // The sheet is shown on the activity's fragment manager under the tag bottomSheetDialog.
        bottomFragment.show(activity.supportFragmentManager, "bottomSheetDialog")
    }

    override fun getItemCount(): Int = data?.size ?: 0

    /**
     * Inflates with attachToRoot set to false because the RecyclerView attaches the item view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_order,
            parent, false
        )
        return OrderViewHolder(itemView)
    }

}
