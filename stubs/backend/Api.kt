// Stands in for the app's backend, which cannot be had here: the endpoints under /api/ that the
// app's ApiService calls, and Google's Directions reply, written from the app's side of the
// protocol (its model classes and the result and error strings its screens compare).
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

private const val PAGE_SIZE = 10
private val WAITING = listOf("service_provider_is_being_selected", "service_provider_not_selected", "service_provider_selection_awaits")
private val ACTIVE = listOf("service_provider_is_being_selected", "service_provider_not_selected", "service_provider_accepted", "service_is_being_provided")
private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

/** The data of a successful reply to [path], or null when there is no such endpoint. */
internal fun Backend.api(r: Request, path: String): Map<String, Any?>? = when (path) {
    "auth/enter_phone_number" -> enterPhone(r)
    "auth/send_code" -> sendCode(r)
    "auth/verify_code" -> verifyCode(r)
    "auth/create_new_user" -> createUser(r)
    "auth/login" -> login(r)
    "auth/logout" -> user(r).let { sessions.remove(token(r)); mapOf("result" to "logged_out_successfully") }
    "auth/get_user" -> mapOf("result" to "user_data", "user" to userJson(user(r), token(r)))
    "auth/reset_password" -> resetPassword(r)
    "auth/update_account_short" -> updateAccount(r)
    "auth/update_social_account" -> updateSocialAccount(r)
    "auth/update_phone_number" -> updatePhone(r)
    "auth/update_account" -> upgradeProfile(r)
    "addresses" -> user(r).let { u -> paged(r, addresses.filter { it.userId == u.id }, "addresses", "more_available") { addressJson(it) } }
    "addresses/create" -> saveAddress(r, null)
    "addresses/update" -> saveAddress(r, r["address_id"])
    "addresses/delete" -> user(r).let { u ->
        addresses.remove(addresses.firstOrNull { "${it.id}" == r["address_id"] && it.userId == u.id } ?: fail("global" to "address_not_found"))
        mapOf("result" to "address_has_been_deleted_successfully")
    }
    "coupons" -> user(r).let { u ->
        paged(r, userCoupons[u.id].orEmpty().map { id -> coupons.first { it.id == id } }, "coupons", "more_coupons_available") { couponJson(u, it, lang(r)) }
    }
    "user/use_coupon" -> useCoupon(r)
    "services" -> user(r).let { mapOf("result" to "services", "services" to services.map { serviceJson(it, lang(r)) }, "more_services_available" to "0") }
    "orders/create" -> createOrder(r)
    "orders/has_orders" -> user(r).let { u ->
        val o = orders.lastOrNull { it.customerId == u.id && it.status in ACTIVE }
        mapOf("result" to if (o == null) "user_has_no_orders" else "user_has_orders", "order" to o?.let { orderJson(it, lang(r)) })
    }
    "orders/cancel" -> userOrder(r, "order_id").let {
        if (it.status !in WAITING) fail("global" to "order_cannot_be_cancelled")
        it.status = "cancelled"
        mapOf("result" to "order_has_been_cancelled_successfully")
    }
    "orders/suspend_order" -> userOrder(r, "order_id").let {
        val reason = reasons.firstOrNull { reason -> reason.key == r["reason_key"] } ?: fail("global" to "reason_key_is_not_valid")
        if (it.status != "service_provider_accepted" && it.status != "service_provider_selection_awaits") fail("global" to "order_cannot_be_suspended")
        it.status = "suspended"
        it.reason = reason.key
        mapOf("result" to "complaint_sent_successfully_and_order_is_now_suspended")
    }
    "orders/complaint_reasons" -> user(r).let {
        mapOf("result" to "complaint_reasons", "complaint_reasons" to reasons.map {
            mapOf("complaint_reason_id" to it.id, "key" to it.key, "reason" to if (lang(r).startsWith("ar")) it.reasonAr else it.reason, "type" to "customer")
        })
    }
    "orders" -> user(r).let { u ->
        val status = when (r["type"]) {
            "finished" -> "delivered"
            "scheduled" -> "service_provider_selection_awaits"
            else -> fail("global" to "validation_error", "order_type" to "order_type_is_not_valid")
        }
        paged(r, orders.filter { it.customerId == u.id && it.status == status }.reversed(), "orders", "more_orders_available") { orderJson(it, lang(r)) }
    }
    "orders/bills/customer_bill" -> userOrder(r, "bill_id").let {
        if (it.billId == null) fail("global" to "bill_not_found")
        mapOf("result" to "bill", "bill" to billJson(it, lang(r)), "total_payment_amount" to money(it.amount!! - it.discount))
    }
    "user/rate" -> user(r).let { u ->
        val o = orders.firstOrNull { "${it.billId}" == r["bill_id"] && it.customerId == u.id } ?: fail("global" to "bill_not_found")
        if (r["rateable_user_id"] != "${o.providerId}") fail("global" to "no_such_record")
        if (r["rating"]?.toIntOrNull() !in 1..5) fail("rating" to "rating_must_be_between_1_and_5")
        o.rating = r["rating"]
        o.billNotes = r["bill_notes"]
        mapOf("result" to "rating_sent_successfully")
    }
    "payments" -> user(r).let { u ->
        val mine = transactions.filter { it.userId == u.id }
        paged(r, mine.reversed(), "transactions", "more_data_available") { transactionJson(it) } + mapOf("account" to mapOf(
            "creditor" to money(mine.filter { it.type == "FROM" }.sumOf { it.amount }),
            "debtor" to money(mine.filter { it.type != "FROM" }.sumOf { it.amount })))
    }
    "device_details" -> {
        if (r["op_type"] == "add") devices[r["device_id"].orEmpty()] = mapOf("fcm_token" to r["fcm_token"].orEmpty(), "user_id" to r["user_id"].orEmpty())
        else devices.remove(r["device_id"])
        mapOf("result" to "device_details_saved")
    }
    "contact_us" -> user(r).let { u ->
        required(r, "subject", "message")
        messages += mapOf("user_id" to "${u.id}", "subject" to r["subject"]!!, "message" to r["message"]!!)
        mapOf("result" to "message_sent_successfully")
    }
    else -> null
}

// ---- auth ----

private fun Backend.sendSms(to: String, phone: String?, newPhone: String?, type: String?) {
    val sms = Backend.Sms(to, Random.nextInt(1000, 10000).toString(), type, phone, newPhone)
    outbox += sms
    codes[key(to)] = sms
}

private fun Backend.enterPhone(r: Request): Map<String, Any?> {
    required(r, "phone")
    val phone = r["phone"]!!
    userByPhone(phone)?.let {
        return mapOf("result" to "user_can_login_now_call_login_service", "registration_type" to it.registrationType)
    }
    val waiting = newPhones[key(phone)] == false
    newPhones[key(phone)] = false
    sendSms(phone, phone, null, "account_verification")
    return mapOf("result" to if (waiting) "account_not_verified_go_to_submit_code_view" else "code_sent_successfully")
}

private fun Backend.sendCode(r: Request): Map<String, Any?> {
    val type = r["confirmation_type"]
    val newPhone = r["new_phone"]
    if ((type == "phone_update" || type == "update_social_account") && newPhone.isNullOrBlank()) fail("global" to "new_phone_is_required")
    if (type == "phone_update" && userByPhone(newPhone) != null) fail("global" to "phone_already_exists", "new_phone" to "phone_already_exists")
    if (type != null && type != "account_verification" && userByPhone(r["phone"]) == null) fail("global" to "user_not_found")
    sendSms(if (type == "phone_update") newPhone!! else r["phone"].orEmpty(), r["phone"], newPhone, type)
    return mapOf("result" to "code_sent_successfully")
}

private fun Backend.verifyCode(r: Request): Map<String, Any?> {
    val type = r["confirmation_type"] ?: "account_verification"
    val to = key(if (type == "phone_update") r["new_phone"] else r["phone"])
    val session = sessions[token(r)]
    if (type == "phone_update" && session == null) fail("global" to "user_needs_to_login_first")
    if (type != "account_verification" && type != "phone_update" && userByPhone(r["phone"]) == null) fail("global" to "user_not_found")
    val sms = codes[to] ?: fail("global" to "code_is_not_correct")
    val code = r["code"]?.takeIf { it.isNotBlank() } ?: (1..4).joinToString("") { r["code_$it"].orEmpty() }
    if (sms.code != code) {
        if (++sms.attempts < 5) fail("global" to "code_is_not_correct")
        codes.remove(to)
        fail("global" to "you_exceeded_the_allowed_number_of_attempts_try_again_later")
    }
    codes.remove(to)
    if (type == "account_verification") {
        newPhones[to] = true
        return mapOf("result" to "account_is_now_verified_go_to_register_view")
    }
    verified += if (type == "phone_update") "phone_update:$session:$to" else "$type:$to"
    return mapOf("result" to "code_is_correct")
}

private fun Backend.createUser(r: Request): Map<String, Any?> {
    val errors = LinkedHashMap<String, String>()
    listOf("phone", "name", "email", "password").filter { r[it].isNullOrBlank() }.forEach { errors[it] = "${it}_is_required" }
    val email = r["email"].orEmpty()
    if (email.isNotBlank()) emailError(email, null, "email_already_exists")?.let { errors["email"] = it }
    if (r["name"].orEmpty().length > 100) errors["name"] = "name_exceeds_the_allowed_number_of_characters"
    if (userByPhone(r["phone"]) != null) errors["phone"] = "phone_number_already_exists"
    if (r["password_confirmation"] != null && r["password_confirmation"] != r["password"]) errors["password_confirmation"] = "password_confirmation_did_not_match"
    if (errors.isNotEmpty()) throw Fail(errors)
    val u = users[addUser(r["phone"]!!, r["password"]!!, r["name"]!!, email, r["account_type"] ?: "customer", r["registration_type"] ?: "NORMAL")]!!
    (upload(r, "image") ?: r["image_url"])?.let { u.extra["image"] = it }
    newPhones.remove(key(u.phone))
    return signedIn(u)
}

private fun Backend.login(r: Request): Map<String, Any?> {
    val u = userByPhone(r["phone"]) ?: fail("global" to "account_does_not_exist")
    if (u.pendingUpgrade) fail("global" to "account_pending_approval")
    if (u.password != r["password"]) fail("global" to if (u.registrationType == "NORMAL") "password_is_not_correct"
        else "social_account_is_different_call_update_social_account_service_or_try_another_social_account")
    return signedIn(u)
}

private fun Backend.resetPassword(r: Request): Map<String, Any?> {
    val u = userByPhone(r["phone"]) ?: fail("global" to "account_does_not_exist_call_enter_phone_number_service_first")
    val password = r["new_password"].orEmpty()
    if (password.isBlank()) fail("new_password" to "new_password_is_required")
    if (password != r["new_password_confirmation"]) fail("new_password_confirmation" to "new_password_did_not_match")
    // Either the code sent for password_reset was verified, or the user's own session asks.
    if (!verified.remove("password_reset:${key(u.phone)}") && sessions[token(r)] != u.id) fail("global" to "code_is_not_verified")
    u.password = password
    return signedIn(u, "password_changed_successfully")
}

private fun Backend.updateAccount(r: Request): Map<String, Any?> {
    val u = user(r)
    r["email"]?.takeIf { it.isNotBlank() }?.let { email ->
        emailError(email, u, "email_exists")?.let { fail("email" to it) }
        u.email = email
    }
    r["name"]?.takeIf { it.isNotBlank() }?.let { u.name = it }
    upload(r, "image")?.let { u.extra["image"] = it }
    return mapOf("result" to "account_updated_successfully", "user" to userJson(u, token(r)))
}

private fun Backend.updateSocialAccount(r: Request): Map<String, Any?> {
    val u = userByPhone(r["phone_number"]) ?: fail("global" to "account_does_not_exist")
    val email = r["email"].orEmpty()
    emailError(email, u, "email_already_exists")?.let { fail("email" to it) }
    if (!verified.remove("update_social_account:${key(u.phone)}")) fail("global" to "code_is_not_verified")
    // user_name carries "TYPE_id", the social account's password.
    u.password = r["user_name"].orEmpty()
    u.registrationType = u.password.substringBefore('_')
    u.email = email
    r["name"]?.takeIf { it.isNotBlank() }?.let { u.name = it }
    return signedIn(u)
}

private fun Backend.updatePhone(r: Request): Map<String, Any?> {
    val u = user(r)
    val phone = r["phone"].orEmpty()
    if (userByPhone(phone).let { it != null && it != u }) fail("phone" to "phone_number_already_exists")
    if (!verified.remove("phone_update:${u.id}:${key(phone)}")) fail("global" to "code_is_not_verified")
    u.phone = phone
    return mapOf("result" to "phone_number_updated_successfully")
}

/** auth/update_account: a customer's request to become a provider, with the car and five documents. */
private fun Backend.upgradeProfile(r: Request): Map<String, Any?> {
    val u = user(r)
    val texts = listOf("user_type", "phone", "name", "email", "car_color", "car_model", "car_number", "service_id",
        "national_number", "car_manufacture_year", "car_serial_number", "car_passengers_count", "birth_date")
    val documents = listOf("car_image", "driver_license", "insurance_documents", "identification", "car_registration")
    val errors = LinkedHashMap<String, String>()
    texts.filter { r[it].isNullOrBlank() }.forEach { errors[it] = "${it}_is_required" }
    documents.filter { r.files[it]?.bytes?.isNotEmpty() != true }.forEach { errors[it] = "${it}_is_required" }
    val service = services.firstOrNull { it.id == r["service_id"] }
    if (errors["service_id"] == null && service == null) errors["service_id"] = "this_service_is_not_valid"
    if (errors.isNotEmpty()) throw Fail(errors)
    u.extra += r.params - listOf("phone", "name", "email", "device_id")
    documents.forEach { u.extra[it] = upload(r, it)!! }
    u.extra["car_type_id"] = service!!.id
    u.pendingUpgrade = true
    return mapOf("result" to "upgrade_request_has_been_sent",
        "user" to userJson(u, token(r)) + u.extra + mapOf("car_type" to serviceJson(service, lang(r))))
}

// ---- addresses, coupons, orders ----

private fun Backend.saveAddress(r: Request, id: String?): Map<String, Any?> {
    val u = user(r)
    required(r, "title", "address", "latitude", "longitude")
    val fields = listOf("title", "address", "latitude", "longitude", "type").associateWith { r[it] ?: "HOME" }
    val a = if (id.isNullOrEmpty()) Backend.Address(nextId(), u.id, fields).also { addresses += it }
    else addresses.firstOrNull { "${it.id}" == id && it.userId == u.id }?.also { it.fields = fields } ?: fail("global" to "address_not_found")
    return mapOf("result" to if (id.isNullOrEmpty()) "address_has_been_added_successfully" else "address_has_been_updated_successfully",
        "address" to addressJson(a))
}

private fun Backend.useCoupon(r: Request): Map<String, Any?> {
    val u = user(r)
    val code = r["code"].orEmpty().trim()
    if (code.length < 4) fail("global" to "validation_error", "code" to "the_number_of_characters_is_less_than_allowed")
    if (code.length > 20) fail("global" to "validation_error", "code" to "the_number_of_characters_is_more_than_allowed")
    val mine = userCoupons.getOrPut(u.id) { ArrayList() }
    val c = coupons.firstOrNull { it.code.equals(code, true) && it.id !in mine }
        ?: fail("global" to "this_coupon_is_either_invalid_or_no_longer_available")
    mine += c.id
    return mapOf("result" to "coupon_has_been_added_successfully", "coupon" to couponJson(u, c, lang(r)))
}

private fun Backend.createOrder(r: Request): Map<String, Any?> {
    val u = user(r)
    val type = if (r["order_type"] == "scheduled") "scheduled" else "immediate"
    if (type == "immediate" && orders.any { it.customerId == u.id && it.status in ACTIVE }) fail("global" to "user_has_unfinished_orders")
    val service = services.firstOrNull { it.id == r["car_type_id"] } ?: fail("global" to "this_service_is_not_valid")
    val coupon = if (r["payment_method_type"] != "coupon") null else coupons.firstOrNull {
        "${it.id}" == r["payment_method_id"] && it.id in userCoupons[u.id].orEmpty() && (u.id to it.id) !in usedCoupons
    } ?: fail("global" to "this_coupon_is_either_invalid_or_no_longer_available")
    val start = if (type == "immediate") Date() else
        runCatching { SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).parse(r["order_start_time"]) }.getOrNull()
            ?: fail("global" to "validation_error", "order_start_time" to "order_start_time_is_not_valid")
    coupon?.let { usedCoupons += u.id to it.id }
    val o = Backend.Order(nextId(), u.id, r.params, service, type, start, coupon)
    orders += o
    return mapOf("result" to "order_has_been_created_successfully", "order" to orderJson(o, lang(r)))
}

// ---- helpers ----

private fun lang(r: Request) = r.header("lang") ?: r.header("locale") ?: "en"

private fun token(r: Request) = r.header("Authorization").orEmpty().removePrefix("Bearer").trim()

/** The signed-in user, or the token error the app's screens compare. */
private fun Backend.user(r: Request): Backend.User {
    val token = token(r)
    if (token.isEmpty()) fail("global" to "token_not_provided")
    return users[sessions[token] ?: fail("global" to "token_invalid")] ?: fail("global" to "this_account_does_not_exist")
}

private fun Backend.userOrder(r: Request, idParam: String): Backend.Order {
    val u = user(r)
    return orders.firstOrNull { "${it.id}" == r[idParam] && it.customerId == u.id } ?: fail("global" to "order_not_found")
}

private fun required(r: Request, vararg names: String) {
    val missing = names.filter { r[it].isNullOrBlank() }
    if (missing.isNotEmpty()) throw Fail(missing.associateWith { "${it}_is_required" })
}

private fun Backend.emailError(email: String, self: Backend.User?, taken: String) = when {
    !EMAIL.matches(email) -> "email_is_not_valid"
    users.values.any { it != self && it.email.equals(email, true) } -> taken
    else -> null
}

private fun Backend.signedIn(u: Backend.User, result: String = "logged_in_successfully") =
    mapOf("result" to result, "user" to userJson(u, newToken(u)))

/** Keeps an uploaded file and returns its address on this server. */
private fun Backend.upload(r: Request, part: String): String? {
    val file = r.files[part]?.takeIf { it.bytes.isNotEmpty() } ?: return null
    val name = "${nextId()}.jpg"
    uploads[name] = file.bytes
    return "http://${r.header("Host")}/uploads/$name"
}

private fun <T> paged(r: Request, all: List<T>, name: String, more: String, item: (T) -> Any?): Map<String, Any?> {
    val page = r["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    return mapOf("result" to name, name to all.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map(item),
        more to if (all.size > page * PAGE_SIZE) "1" else "0")
}

private fun money(v: Double) = String.format(Locale.ENGLISH, "%.2f", v)
private fun date(pattern: String, d: Date?) = d?.let { SimpleDateFormat(pattern, Locale.ENGLISH).format(it) }

private fun ago(d: Date): String {
    val minutes = (System.currentTimeMillis() - d.time) / 60_000
    val (n, unit) = when {
        minutes < 60 && minutes > -60 -> minutes to "minutes"
        minutes < 1440 && minutes > -1440 -> minutes / 60 to "hours"
        else -> minutes / 1440 to "days"
    }
    return if (n < 0) "in ${-n} $unit" else "$n $unit ago"
}

private fun userJson(u: Backend.User, token: String?) = mapOf(
    "user_id" to "${u.id}", "name" to u.name, "email" to u.email, "phone" to u.phone, "image" to u.extra["image"],
    "type" to u.type, "token" to token, "online" to "1"
)

private fun serviceJson(s: Backend.Service, lang: String) = mapOf(
    "car_type_id" to s.id, "id" to s.id, "name" to if (lang.startsWith("ar")) s.nameAr else s.name,
    "initial_price" to money(s.initialPrice), "price_per_km" to money(s.pricePerKm), "extra_time_cost" to money(s.extraTimeCost),
    "app_percentage" to "10", "automatically_select_service_provider" to "1"
)

private fun addressJson(a: Backend.Address) = a.fields + ("address_id" to "${a.id}")

private fun Backend.couponJson(u: Backend.User, c: Backend.Coupon, lang: String) = mapOf(
    "coupon_id" to c.id, "coupon_code" to c.code, "name" to c.name, "coupon_type" to c.type, "price" to money(c.price),
    "max_discount" to money(c.maxDiscount), "is_used" to if ((u.id to c.id) in usedCoupons) "1" else "0", "status" to "active",
    "car_types" to services.map { serviceJson(it, lang) }
)

private fun person(u: Backend.User?) = u?.let { mapOf("id" to "${it.id}", "name" to it.name, "phone" to it.phone, "image" to it.extra["image"]) }

/** An order in the shape of the app's OrderResult.Data.Order. */
internal fun Backend.orderJson(o: Backend.Order, lang: String = "en"): Map<String, Any?> = o.fields + mapOf(
    "order_id" to "${o.id}", "status" to o.status, "order_type" to o.type,
    "created_at" to date("yyyy-MM-dd HH:mm:ss", o.created),
    "order_start_date" to date("dd/MM/yyyy", o.startAt), "order_start_time" to date("HH:mm", o.startAt),
    "order_start_time_ago" to ago(o.startAt),
    "start_serving_date" to date("dd/MM/yyyy", o.startedAt), "start_serving_time" to date("HH:mm", o.startedAt),
    "car_type" to serviceJson(o.service, lang), "customer" to person(users[o.customerId]),
    "service_provider" to o.providerId?.let { id -> users[id]?.let { it.extra + person(it)!! } },
    "coupon" to o.coupon?.code, "kilometers_travelled" to o.km?.let(::money),
    "payment_amount" to o.amount?.let(::money), "customer_payment_amount" to o.amount?.let { money(it - o.discount) },
    "customer_rating" to o.rating, "user_notes" to o.fields["user_notes"], "delay_time" to "0", "waiting_time" to "0"
)

private fun Backend.billJson(o: Backend.Order, lang: String) = orderJson(o, lang) + mapOf(
    "bill_id" to "${o.billId}", "discount" to money(o.discount), "payment_amount_due" to money(o.amount!! - o.discount)
)

/** An order in the shape of the app's NodeOrder, as the socket sends it. */
internal fun Backend.nodeOrder(o: Backend.Order): Map<String, Any?> = o.fields + mapOf(
    "id" to o.id, "customer_id" to o.customerId, "status" to o.status, "order_type" to o.type,
    "service_type" to o.service.name, "created_at" to date("yyyy-MM-dd HH:mm:ss", o.created)
)

private fun Backend.transactionJson(t: Backend.Transaction): Map<String, Any?> {
    val o = orders.first { it.id == t.orderId }
    val entity = o.fields + mapOf("id" to "${o.id}", "entity_type" to "Order", "name_ar" to o.service.nameAr,
        "customer" to users[o.customerId]?.name, "service_provider" to o.providerId?.let { users[it]?.name },
        "payment_amount" to money(o.amount!!), "customer_payment_amount" to money(t.amount), "payment_amount_due" to money(t.amount),
        "kilometers_travelled" to money(o.km!!), "initial_price" to money(o.service.initialPrice),
        "price_per_km" to money(o.service.pricePerKm), "extra_time_cost" to money(o.service.extraTimeCost),
        "delay_time" to "0", "delay_time_cost" to "0", "is_location_fixed" to "0")
    return mapOf("id" to "${t.id}", "amount" to money(t.amount), "transaction_type" to t.type,
        "created_at" to date("yyyy-MM-dd HH:mm:ss", t.created), "invoice_id" to "${o.billId}", "receipt_id" to "${o.billId}",
        "receipt" to mapOf("id" to "${o.billId}", "name_ar" to "أجرة رحلة", "description_ar" to "أجرة الرحلة رقم ${o.id}"),
        "entity" to entity)
}

// ---- Directions ----

internal fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    fun rad(d: Double) = Math.toRadians(d)
    val h = sin(rad(lat2 - lat1) / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lng2 - lng1) / 2).pow(2)
    return 2 * 6_371_000 * asin(min(1.0, sqrt(h)))
}

/** Google's Directions reply for one straight leg, its distance the straight-line one. */
internal fun directions(origin: String?, destination: String?): Map<String, Any?> {
    // Google's Directions API also accepts place names or addresses for origin and destination.
    // Here, anything other than two comma-separated numbers gives INVALID_REQUEST with no routes.
    val a = origin?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
    val b = destination?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
    if (a == null || b == null || a.size != 2 || b.size != 2) return mapOf("routes" to emptyList<Any>(), "status" to "INVALID_REQUEST")
    val metres = metres(a[0], a[1], b[0], b[1]).roundToInt()
    val seconds = (metres / 11.1).roundToInt() // 40 km/h
    val distance = mapOf("value" to metres, "text" to String.format(Locale.ENGLISH, "%.1f km", metres / 1000.0))
    // Minutes are always rounded up and end in "mins", so 3700 s gives "62 mins". Google's text
    // uses "1 min" for a single minute and switches to hours for long trips.
    val duration = mapOf("value" to seconds, "text" to "${(seconds + 59) / 60} mins")
    val start = mapOf("lat" to a[0], "lng" to a[1])
    val end = mapOf("lat" to b[0], "lng" to b[1])
    val points = mapOf("points" to polyline(a, b))
    val step = mapOf("distance" to distance, "duration" to duration, "start_location" to start, "end_location" to end,
        "polyline" to points, "travel_mode" to "DRIVING")
    val leg = mapOf("distance" to distance, "duration" to duration, "start_location" to start, "end_location" to end,
        "start_address" to origin, "end_address" to destination, "steps" to listOf(step))
    return mapOf("routes" to listOf(mapOf("legs" to listOf(leg), "overview_polyline" to points, "summary" to "")), "status" to "OK")
}

/** Google's encoded polyline of the points. */
private fun polyline(vararg points: List<Double>): String {
    val out = StringBuilder()
    var last = longArrayOf(0, 0)
    for (p in points) {
        val next = longArrayOf(Math.round(p[0] * 1e5), Math.round(p[1] * 1e5))
        for (i in 0..1) {
            val d = next[i] - last[i]
            var v = if (d < 0) (d shl 1).inv() else d shl 1
            while (v >= 0x20) {
                out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
                v = v shr 5
            }
            out.append((v + 63).toInt().toChar())
        }
        last = next
    }
    return out.toString()
}
