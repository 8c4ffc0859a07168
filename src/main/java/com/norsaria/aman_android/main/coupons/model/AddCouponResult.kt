package com.norsaria.aman_android.main.coupons.model

/**
 * Response body for adding a coupon.
 */
data class AddCouponResult(
    /** Data container with result and coupon details. */
    val `data`: Data?,
    /** Errors returned by the API. */
    val errors: Errors?,
    /** Message from the API. */
    val message: String?
) {
    /**
     * The coupon reuses the list model's Coupon type, so an added coupon carries the same fields
     * as a listed one.
     */
    data class Data(
        /** Added coupon details. */
        val coupon: CouponsResult.Data.Coupon?,
        /** Result description. */
        val result: String?
    )

    data class Errors(
        /** Global API error message. */
        val global: String?,
        /** Error for the coupon code. */
        val code: String?
    )
}
