/*
 * Checks that both a start and a destination address are set, then chains three bottom sheets. The
 * car sheet's second callback builds and shows the payment sheet, whose third callback builds and
 * shows the time sheet, whose second callback calls createOrder. The other callbacks write the
 * user's choices into activity.model, so the order is filled in step by step before createOrder
 * runs. Each sheet is shown under its own fragment tag.
 */
package com.norsaria.aman_android.main.order

import android.view.View
import com.norsaria.aman_android.R
import com.norsaria.aman_android.main.sheet.chooseCar.ChooseCarSheet
import com.norsaria.aman_android.main.sheet.choosePaymentType.PaymentTypeSheet
import com.norsaria.aman_android.main.sheet.chooseTime.ChooseTimeSheet
import com.norsaria.aman_android.utils.showToast

class ChooseCarClickListener(private val activity : OrderActivity) : View.OnClickListener{

    override fun onClick(v: View?) {

        // If either address is null or empty, the user gets a toast and no sheet is opened.
        if (activity.model.current_address.isNullOrEmpty() || activity.model.destination_address.isNullOrEmpty()){

            showToast(activity,activity.resources.getString(R.string.you_have_to_choose_start_and_end_location))

        }else{

            val carsBottomSheet = ChooseCarSheet.getInstance(activity, activity.distance
                ,
                {

                    // A null selection is stored as the text "null", because toString is called on
                    // the nullable id.
                    activity.model.car_type_id = it?.car_type_id.toString()

                } , {

                    val paymentTypeSheet = PaymentTypeSheet.getInstance(activity,

                        {

                            activity.model.payment_method = it

                        }
                        ,{

                            activity.model.payment_method_id = it?.coupon_id?.toString()
                            // The type is set to "coupon" even when the callback gets null and the
                            // id and code become null.
                            activity.model.payment_method_type = "coupon"
                            activity.model.payment_method_code = it?.coupon_code

                        },
                        {

                            val timeBottomSheet = ChooseTimeSheet.getInstance(activity,
                            { type, time ->

                                activity.model.order_start_time = time
                                activity.model.order_type = type

                            },{
                                    activity.createOrder()})

                            timeBottomSheet.show(activity.supportFragmentManager, "bottomSheetDialog3")

                        })


                    paymentTypeSheet.show(activity.supportFragmentManager, "bottomSheetDialog2")

                    })

            carsBottomSheet.show(activity.supportFragmentManager, "bottomSheetDialog")

        }

    }
}
