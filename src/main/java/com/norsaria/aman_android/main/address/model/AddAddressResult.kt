/*
 * Response model for adding an address, with nullable data, errors and message; its Data reuses
 * AddressResult's Addresse type.
 */
package com.norsaria.aman_android.main.address.model

data class AddAddressResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val address: AddressResult.Data.Addresse?,
        val result: String?
    )

    data class Errors(
        val global: String?
    )
}
