/*
 * Response model for an address list, where every top-level field and every Data field is
 * nullable, and each address is kept as a mutable Addresse.
 */
package com.norsaria.aman_android.main.address.model

data class AddressResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val addresses: List<Addresse>?,
        val more_available: String?,
        val result: String?
    ) {
        /**
         * Each property is a mutable var with a default, so an empty Addresse() is valid; type
         * starts as "HOME", and choose is the only non-nullable field, starting false.
         */
        data class Addresse(
            var address_id: String? = null,
            var address: String? = null,
            var latitude: String? = null,
            var longitude: String? = null,
            var title: String? = null,
            var type: String? = "HOME",
            var choose: Boolean = false
        )

    }

    data class Errors(
        val global: String?
    )
}
