/*
 * Holds a transaction-list result as nested immutable data classes. The top level carries optional
 * data, errors and a message, and the data carries an account, a more-data flag, a result string
 * and a list of transactions. Each transaction has an entity and a receipt. Every property is
 * nullable and most are strings, so callers must null-check and parse values before use.
 */
package com.norsaria.aman_android.main.balance.model

data class TransactionResult(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {

    /**
     * more_data_available and result are plain strings rather than Booleans, and nothing here
     * checks their values.
     */
    data class Data(
        val account: Account?,
        val more_data_available: String?,
        val result: String?,
        val transactions: List<Transaction>?
    ) {

        data class Account(
            val creditor: String?,
            val debtor: String?
        )

        /**
         * amount and created_at stay as raw text, so converting them to numbers or dates is left
         * to callers; a null transactions list is distinct from an empty one.
         */
        data class Transaction(
            val amount: String?,
            val created_at: String?,
            val entity: Entity?,
            val id: String?,
            val invoice_id: String?,
            val receipt: Receipt?,
            val receipt_id: String?,
            val transaction_type: String?
        ) {

            data class Receipt(
                val description_ar: String?,
                val id: String?,
                val name_ar: String?
            )


            /**
             * Coordinates, prices, costs and is_location_fixed are all strings and need parsing
             * before any arithmetic or comparison.
             */
            data class Entity(
                val current_address: String?,
                val current_latitude: String?,
                val current_longitude: String?,
                val customer: String?,
                val customer_payment_amount: String?,
                val delay_time: String?,
                val delay_time_cost: String?,
                val destination_address: String?,
                val destination_latitude: String?,
                val destination_longitude: String?,
                val entity_type: String?,
                val extra_time_cost: String?,
                val fixed_price: String?,
                val id: String?,
                val initial_price: String?,
                val is_location_fixed: String?,
                val kilometers_travelled: String?,
                val name_ar: String?,
                val payment_amount: String?,
                val payment_amount_due: String?,
                val payment_method: String?,
                val price_per_km: String?,
                val service_provider: String?
            )

        }
    }

    /**
     * Errors carries only a single global message string and no per-field errors.
     */
    data class Errors(
        val global: String?
    )
}
