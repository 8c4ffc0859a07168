/*
 * Holds one decoded socket move message: a user's position as latitude and longitude strings, plus
 * ids, type and a nested Meta record.
 */
package com.norsaria.aman_android.api.socket.model

data class MoveResponse(
    val `$loki`: Int?,
    val active: Int?,
    val latitude: String?,
    val longitude: String?,
    val meta: Meta?,
    val option_id: Int?,
    val socket_id: String?,
    val user_id: Int?,
    val user_type: String?
) {
    data class Meta(
        val created: Long?,
        val revision: Int?,
        val updated: Long?,
        val version: Int?
    )
}
