/*
 * Carries the single error message string of an API error.
 */
package com.norsaria.aman_android.api.basic

data class ApiError(
    val message: String
)
