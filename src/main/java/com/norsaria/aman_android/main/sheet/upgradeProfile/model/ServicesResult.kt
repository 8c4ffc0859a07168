/*
 * Models a services response: a phone number, an availability string, plate letter and plate type
 * key-value lists, a result string and services, plus optional errors and a message.
 */
package com.norsaria.aman_android.main.sheet.upgradeProfile.model

data class ServicesResult(
    val `data`: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val aman_phone: String?,
        val more_services_available: String?,
        val plate_letters: List<PlateLetter?>?,
        val plate_types: List<PlateType?>?,
        val result: String?,
        val services: List<Service?>?
    ) {
        data class PlateType(
            val key: String?,
            val value: String?
        )


        data class PlateLetter(
            val key: String?,
            val value: String?
        )
        data class Service(
            val app_percentage: String?,
            val automatically_select_service_provider: String?,
            val car_type_id: String?,
            val extra_time_cost: String?,
            val image: String?,
            val initial_price: String?,
            val name: String?,
            val price_per_km: String?,
            var choose: Boolean = false

        )
    }

    data class Errors(
        val global: String?
    )
}
