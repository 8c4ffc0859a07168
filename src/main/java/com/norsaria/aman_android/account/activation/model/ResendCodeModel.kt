/*
 * Resend-code request; confirmation type defaults to account_verification, as in ActivationModel.
 */
package com.norsaria.aman_android.account.activation.model

data class ResendCodeModel(val phone: String?, val new_phone: String?,
                           val confirmation_type: String? = "account_verification")
