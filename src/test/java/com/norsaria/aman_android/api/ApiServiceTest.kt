/*
 * Sends a provider upgrade, a contact message and a device token through the API client for a
 * signed-in user. Each step checks what reached the backend. The user supplies the phone, id and
 * token. One client instance sends all three calls in turn. Each assertion reads either the most
 * recent recorded request or what the backend stored.
 */
package com.norsaria.aman_android.api

import com.norsaria.aman_android.AppTest
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Test

/** The endpoints no screen of this app calls still send what their annotations say. */
class ApiServiceTest : AppTest() {

    /**
     * Each form field is sent as its own text/plain part.
     */
    private fun text(value: String): RequestBody = RequestBody.create(MediaType.parse("text/plain"), value)

    /**
     * Each file part carries three bytes typed image/jpeg under the name name.jpg, which is enough
     * to appear among the request's files.
     */
    private fun file(name: String) =
        MultipartBody.Part.createFormData(name, "$name.jpg", RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOf(1, 2, 3)))

    @Test
    fun uncalledEndpointsSendTheirRequests() {
        val user = signIn()
        val api = ApiService.create(app)

        val upgrade = api.upgrade_profile(text("provider"), text(user.phone!!), text("Sara"), text("sara@example.com"),
            text("white"), text("Camry"), text("1234"), text("1"), text("1020304050"), text("2020"), text("SN1"), text("4"),
            text("1990-01-01"), text("note"), text("A"), text("B"), text("C"), text("1234"), text("private"), text("device-1"),
            file("car_image"), file("driver_license"), file("insurance_documents"), file("identification"), file("car_registration"))
            .blockingFirst()
        assertEquals("upgrade_request_has_been_sent", upgrade.data?.result)
        backend.requests.last().let {
            assertEquals("/api/auth/update_account", it.path)
            assertEquals("Camry", it["car_model"])
            // The file parts must arrive under their field names, in the order they were passed.
            assertEquals(listOf("car_image", "driver_license", "insurance_documents", "identification", "car_registration"), it.files.keys.toList())
            // The call never passes the token, so the client itself must add the signed-in token
            // as a Bearer header.
            assertEquals("Bearer ${user.token}", it.header("Authorization"))
        }

        assertEquals("success", api.contactUs("Late driver", "He came late").blockingFirst().message)
        // contactUs passes only a subject and a message, yet the stored message must also carry
        // the signed-in user's id.
        assertEquals(mapOf("user_id" to user.user_id, "subject" to "Late driver", "message" to "He came late"), backend.messages.single())
        assertEquals("en", backend.requests.last().header("lang"))

        // Only the HTTP status is checked, so the reply is read as a raw response with code().
        assertEquals(200, api.store_fcm_tokens("device-1", "fcm-1", "add", user.user_id!!).blockingFirst().code())
        assertEquals(mapOf("fcm_token" to "fcm-1", "user_id" to user.user_id), backend.devices["device-1"])
        assertEquals("POST", backend.requests.last().method)
    }
}
