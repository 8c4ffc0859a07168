package com.norsaria.aman_android.main.order.model

/**
 * The fields fall into groups: order kind and start time, the payment method, the start point, the
 * destination and notes. Each point has an id, an address and a longitude/latitude pair.
 */
@Suppress("unused")
class OrderModel(var car_type_id: String? = null,
                 var order_type: String? = null,
                 var order_start_time: String? = null,
                 
                 var payment_method: String? = null,
                 var payment_method_id: String? = null,
                 var payment_method_type: String? = null,
                 var payment_method_code: String? = null,
                 
                 var current_address_id: String? = null,
                 var current_address: String? = null,
                 var current_longitude: String? = null,
                 var current_latitude: String? = null,
                 
                 var destination_address_id: String? = null,
                 var destination_address: String? = null,
                 var destination_longitude: String? = null,
                 var destination_latitude: String? = null,
                 
                 var user_notes: String? = null)
