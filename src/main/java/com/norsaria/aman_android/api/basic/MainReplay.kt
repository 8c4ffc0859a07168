/*
 * Generic server reply with an optional message, optional data and field validation errors.
 */
package com.norsaria.aman_android.api.basic

class MainReplay(
    val message:String? ,
    val data: DataReplay? ,
    val errors: ValidationError
)
