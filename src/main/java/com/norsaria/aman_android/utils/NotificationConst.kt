/*
 * Holds a single constant string that names one notification type.
 */
package com.norsaria.aman_android.utils

object NotificationConst {

    const val notificationType = "ProviderToCustomer"

}
