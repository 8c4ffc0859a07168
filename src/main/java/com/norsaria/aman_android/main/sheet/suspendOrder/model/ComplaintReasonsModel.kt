/*
 * Models a complaint-reasons response: optional data with a reason list and result string,
 * optional errors with a global message, and a message.
 */
package com.norsaria.aman_android.main.sheet.suspendOrder.model

data class ComplaintReasonsModel(
    val `data`: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val complaint_reasons: List<ComplaintReason>?,
        val result: String?
    ) {
        /**
         * Every field is nullable, so any reason may lack its id, key, text or type.
         */
        data class ComplaintReason(
            val complaint_reason_id: String?,
            val key: String?,
            val reason: String?,
            val type: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
