package com.norsaria.aman_android.main.coupons.model

/**
 * Response body for listing coupons.
 */
data class CouponsResult(
    /** Data container with coupons list. */
    val `data`: Data?,
    /** Errors returned by the API. */
    val errors: Errors?,
    /** Message from the API. */
    val message: String?
) {
    /**
     * more_coupons_available is a string rather than a Boolean, so it must be compared as text.
     * coupons may be null, which differs from an empty list.
     */
    data class Data(
        /** List of coupons returned by the API. */
        val coupons: List<Coupon>?,
        /** Whether more coupons are available. */
        val more_coupons_available: String?,
        /** Result description. */
        val result: String?
    ) {
        /**
         * Prices, discounts, dates and is_used are all strings, so they must be parsed before
         * arithmetic or comparison. choose is the only mutable field. Because it is a constructor
         * property, it takes part in equals and hashCode, so toggling it changes equality.
         */
        data class Coupon(
            /** Car types linked to this coupon. */
            val car_types: List<CarType>?,
            /** Coupon code string. */
            val coupon_code: String?,
            /** Coupon identifier. */
            val coupon_id: Int?,
            /** Coupon type. */
            val coupon_type: String?,
            /** Whether the coupon is already used. */
            val is_used: String?,
            /** Maximum discount for the coupon. */
            val max_discount: String?,
            /** Display name for the coupon. */
            val name: String?,
            /** Period of validity. */
            val period_of_validity: String?,
            /** Coupon price. */
            val price: String?,
            /** Current status for the coupon. */
            val status: String?,
            /** Valid-from date for the coupon. */
            val valid_from: String?,
            /** Valid-to date for the coupon. */
            val valid_to: String?,
            /** Whether this coupon is selected. */
            var choose: Boolean = false
        ) {
            /**
             * Here car_type_id and id are strings, unlike the Int coupon_id, and every price field
             * is a string too.
             */
            data class CarType(
                /** App percentage for this car type. */
                val app_percentage: String?,
                /** Flag for automatic service provider selection. */
                val automatically_select_service_provider: String?,
                /** Car type identifier. */
                val car_type_id: String?,
                /** Extra time cost for this car type. */
                val extra_time_cost: String?,
                /** Identifier for this car type entry. */
                val id: String?,
                /** Image for this car type. */
                val image: String?,
                /** Initial price for this car type. */
                val initial_price: String?,
                /** Display name for this car type. */
                val name: String?,
                /** Price per kilometer for this car type. */
                val price_per_km: String?,
                /** Service discount amount for this car type. */
                val service_discount_amount: String?
            )
        }
    }

    data class Errors(
        /** Global API error message. */
        val global: String?
    )
}
