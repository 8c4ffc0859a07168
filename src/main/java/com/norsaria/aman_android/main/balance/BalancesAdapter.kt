/*
 * Shows a list of balance transactions as rows, each with its amount in a creditor or debtor
 * column, details and a date, and opens a payment-details dialog when a row linked to an order is
 * tapped. onCreateViewHolder inflates item_balance, and the holder looks up its five views once.
 * onBindViewHolder fills those views from data by position and sets a click listener.
 * openDetailsDialog builds an AlertDialog from the tapped entity and shows either a fixed-price
 * section or an initial-price breakdown. The adapter only reads the list it is given.
 */
package com.norsaria.aman_android.main.balance

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.balance.model.TransactionResult
import com.norsaria.aman_android.utils.arabicToDecimal

import java.text.DecimalFormat

/**
 * context must be an Activity because openDetailsDialog uses its layoutInflater to build the
 * dialog and its resources for strings.
 */
class BalancesAdapter(
    val context: Activity,
    private val data: List<TransactionResult.Data.Transaction>
) :
    RecyclerView.Adapter<BalancesAdapter.BalanceViewHolder>() {

    override fun onBindViewHolder(holder: BalanceViewHolder, position: Int) {
        val transaction = data[position]
        transaction?.let {
            // A case-insensitive "FROM" puts the amount in the creditor column, and any other
            // value puts it under debtor. The other column is cleared each time so that a recycled
            // holder does not keep the previous row's amount.
            if (it.transaction_type.equals("FROM", true)) {
                // "#.##" keeps at most two decimals and drops trailing zeros, so an amount of
                // "10.0" is formatted as "10" and "7.5" stays "7.5" before arabicToDecimal is
                // applied.
                holder.creditor.text = arabicToDecimal(DecimalFormat("#.##").format(it.amount?.toDouble()))
                holder.debtor.text = ""
            } else {
                holder.creditor.text = ""
                holder.debtor.text = arabicToDecimal(DecimalFormat("#.##").format(it.amount?.toDouble()))
            }

            // This is a case-sensitive substring test, so any entity_type containing "Order"
            // counts as an order row.
            if (it.entity?.entity_type?.contains("Order") == true) {
                // For example, entity id 55 with receipt name_ar X gives the orderNumber string, "
                // : 55", a line break and then X.
                holder.details.text =
                    context.getString(R.string.orderNumber) + " : " + it.entity?.id + "\n${it.receipt?.name_ar ?: ""}"
            } else {
                holder.details.text = it.receipt?.name_ar ?: ""
            }
            holder.date.text = it.created_at

            // A new listener is set on every bind, so a recycled row never keeps the click target
            // of an earlier transaction. Tapping a row that is not an order does nothing.
            holder.container.setOnClickListener {
                val entity = transaction.entity
                if (entity != null) {
                    if (entity.entity_type?.contains("Order") == true) {
                        openDetailsDialog(entity)
                    }
                }
            }
        }
    }

    fun openDetailsDialog(entity: TransactionResult.Data.Transaction.Entity) {
        val dialogBuilder = AlertDialog.Builder(context)
        val dialogView = context.layoutInflater.inflate(R.layout.dialog_payment_details, null)
        dialogBuilder.setView(dialogView)

        // The dialog is created before its fields are filled so that the close button's listener
        // can refer to alertDialog.
        val alertDialog = dialogBuilder.create()

        dialogView.findViewById<TextView>(R.id.orderNumber).text = entity.id
        dialogView.findViewById<TextView>(R.id.serviceName).text = entity.name_ar
        dialogView.findViewById<TextView>(R.id.customer).text = entity.customer
        dialogView.findViewById<TextView>(R.id.service_provider).text = entity.service_provider
        dialogView.findViewById<TextView>(R.id.current_address).text = entity.current_address
        dialogView.findViewById<TextView>(R.id.payment_amount_due).text =
            entity.payment_amount_due + " SAR"
        dialogView.findViewById<TextView>(R.id.customer_payment_amount).text =
            entity.customer_payment_amount + " SAR"
        dialogView.findViewById<TextView>(R.id.payMethod).text =
            entity.payment_method

        // When the delay cost is missing, the notFound text is shown, still followed by " SAR".
        if (entity.delay_time_cost.isNullOrEmpty()) {
            dialogView.findViewById<TextView>(R.id.delay_time_cost).text =
                context.resources.getString(R.string.notFound) + " SAR"
        } else dialogView.findViewById<TextView>(R.id.delay_time_cost).text =
            entity.delay_time_cost + " SAR"

        if (entity.kilometers_travelled.isNullOrEmpty()) {
            dialogView.findViewById<TextView>(R.id.kilometers_travelled).text =
                context.resources.getString(R.string.notFound)
        } else {
            // This uses the same two-decimal format as the list rows, so "10.0" is shown as "10
            // KM".
            dialogView.findViewById<TextView>(R.id.kilometers_travelled).text =
                DecimalFormat("#.##").format(entity.kilometers_travelled?.toDouble()) + " KM"
        }

        // An empty or null initial_price selects the fixed-price layout and hides the breakdown
        // section. A present initial_price does the reverse.
        if (entity.initial_price.isNullOrEmpty()) {
            dialogView.findViewById<RelativeLayout>(R.id.fixed_priceContainer).visibility =
                View.VISIBLE
            dialogView.findViewById<View>(R.id.fixed_priceView).visibility = View.VISIBLE
            dialogView.findViewById<LinearLayout>(R.id.non_fixed_price).visibility = View.GONE

            // The fixed price falls back first to payment_amount and then to the notFound text, so
            // this field is never left blank.
            if (entity.fixed_price.isNullOrEmpty()) {
                if (entity.payment_amount.isNullOrEmpty()) {
                    dialogView.findViewById<TextView>(R.id.fixed_price).text =
                        context.resources.getString(R.string.notFound) + " SAR"
                } else
                    dialogView.findViewById<TextView>(R.id.fixed_price).text =
                        entity.payment_amount + " SAR"
            } else dialogView.findViewById<TextView>(R.id.fixed_price).text =
                entity.fixed_price + " SAR"
        } else {
            dialogView.findViewById<RelativeLayout>(R.id.fixed_priceContainer).visibility = View.GONE
            dialogView.findViewById<View>(R.id.fixed_priceView).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.non_fixed_price).visibility = View.VISIBLE

            dialogView.findViewById<TextView>(R.id.initial_price).text =
                entity.initial_price + " SAR"
            dialogView.findViewById<TextView>(R.id.price_per_km).text =
                entity.price_per_km + " SAR"
            dialogView.findViewById<TextView>(R.id.extra_time_cost).text =
                entity.extra_time_cost + " SAR"
        }

        if (entity.destination_address.isNullOrEmpty()) {
            dialogView.findViewById<TextView>(R.id.destination_address).text =
                context.getString(R.string.notFound)
        } else {
            dialogView.findViewById<TextView>(R.id.destination_address).text =
                entity.destination_address
        }

        dialogView.findViewById<Button>(R.id.btnClose).setOnClickListener { alertDialog.dismiss() }

        // The title feature is requested before show(), because a window feature cannot be
        // requested once the dialog is shown.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceViewHolder {
        // Inflating against the parent with attachToRoot false applies the RecyclerView's layout
        // params without adding the view to it, because the RecyclerView adds the view itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_balance, parent, false)
        return BalanceViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Holds the row views so that onBindViewHolder does not repeat findViewById on each bind.
     */
    class BalanceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var creditor: TextView = view.findViewById(R.id.creditor)
        var container: LinearLayout = view.findViewById(R.id.container)
        var debtor: TextView = view.findViewById(R.id.debtor)
        var details: TextView = view.findViewById(R.id.details)
        var date: TextView = view.findViewById(R.id.date)
    }

}
