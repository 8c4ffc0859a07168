// Stands in for the app's backend, which cannot be had here: its state, kept in memory, and the
// calls a run or test makes on it (the provider side standing for the driver app, the SMS outbox,
// the record of what the app sent). Start it with Backend.start(); main() starts it alone.
package backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

class Backend private constructor(private val http: HttpServer, val socketPort: Int) {

    class User(
        val id: Int, var phone: String, var name: String, var email: String, var password: String,
        var type: String, var registrationType: String,
        /** image and, for providers, car_* fields, latitude, longitude, car_type_id. */
        val extra: MutableMap<String, String>
    ) {
        var pendingUpgrade = false
    }

    /** A text message the SMS gateway would have sent: the code goes to [to]. */
    class Sms(val to: String, val code: String, val confirmationType: String?, val phone: String?, val newPhone: String?) {
        @Transient internal var attempts = 0
    }

    class Address(val id: Int, val userId: Int, var fields: Map<String, String>)
    class Coupon(val id: Int, val code: String, val name: String, val type: String, val price: Double, val maxDiscount: Double)
    class Service(val id: String, val name: String, val nameAr: String, val initialPrice: Double, val pricePerKm: Double, val extraTimeCost: Double)
    class Reason(val id: String, val key: String, val reason: String, val reasonAr: String)

    class Order(
        val id: Int, val customerId: Int, val fields: Map<String, String>, val service: Service,
        val type: String, val startAt: Date, val coupon: Coupon?
    ) {
        val created = Date()
        var status = if (type == "scheduled") "service_provider_selection_awaits" else "service_provider_is_being_selected"
        var providerId: Int? = null
        var startedAt: Date? = null
        var km: Double? = null
        var amount: Double? = null
        var discount = 0.0
        var billId: Int? = null
        var rating: String? = null
        var billNotes: String? = null
        var reason: String? = null
    }

    class Transaction(val id: Int, val userId: Int, val amount: Double, val type: String, val orderId: Int) {
        val created = Date()
    }

    /** A push the backend sends to a user (FCM data: notify_type, additional_data, title, body). */
    class Push(val userId: Int?, val data: Map<String, String>)

    val port: Int get() = http.address.port
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val sockets: Sockets
    private var lastId = 0

    val users = LinkedHashMap<Int, User>()
    val outbox = ArrayList<Sms>()
    val requests = ArrayList<Request>()
    val pushes = ArrayList<Push>()
    val userInfos = ArrayList<Map<String, String>>()
    val addresses = ArrayList<Address>()
    val coupons = ArrayList<Coupon>()
    val orders = ArrayList<Order>()
    val transactions = ArrayList<Transaction>()
    val devices = LinkedHashMap<String, Map<String, String>>()
    val messages = ArrayList<Map<String, String>>()
    val services = ArrayList<Service>()
    val reasons = ArrayList<Reason>()
    internal val sessions = HashMap<String, Int>()
    internal val codes = HashMap<String, Sms>()
    /** Phones that asked for an account: false until their code is verified. */
    internal val newPhones = HashMap<String, Boolean>()
    /** Verified codes not yet used: "password_reset:PHONE", "update_social_account:PHONE", "phone_update:USER:PHONE". */
    internal val verified = HashSet<String>()
    internal val userCoupons = HashMap<Int, MutableList<Int>>()
    internal val usedCoupons = HashSet<Pair<Int, Int>>()
    internal val uploads = HashMap<String, ByteArray>()
    private val failures = HashMap<String, Map<String, String>>()

    init {
        reset()
        sockets = Sockets(this, socketPort)
        http.executor = executor
        http.createContext("/") { ex ->
            val reply = try {
                handle(parse(ex))
            } catch (t: Throwable) {
                json(mapOf("message" to t.toString()), if (t is IllegalStateException || t is IllegalArgumentException) 409 else 500)
            }
            ex.send(reply)
        }
        http.start()
    }

    /** The settings that point the app here, as system property name to value. */
    val settings: Map<String, String>
        get() = mapOf(
            "aman.api.url" to "http://127.0.0.1:$port/api/",
            "aman.socket.url" to "http://127.0.0.1:$socketPort",
            "aman.website.url" to "http://127.0.0.1:$port",
            "aman.maps.url" to "http://127.0.0.1:$port/"
        )

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
        sockets.stop()
    }

    /** Forgets every user, order and record; the car types and complaint reasons start anew. */
    @Synchronized
    fun reset() {
        listOf(users, devices, sessions, codes, newPhones, userCoupons, uploads, failures).forEach { it.clear() }
        listOf(outbox, requests, pushes, userInfos, addresses, coupons, orders, transactions, messages, services, reasons, verified, usedCoupons)
            .forEach { it.clear() }
        services += Service("1", "Economy", "اقتصادي", 10.0, 2.5, 0.5)
        services += Service("2", "Family", "عائلي", 15.0, 3.5, 0.75)
        services += Service("3", "VIP", "فاخر", 25.0, 5.0, 1.0)
        reasons += Reason("1", "driver_is_late", "The driver is late", "تأخر السائق")
        reasons += Reason("2", "driver_asked_to_cancel", "The driver asked me to cancel", "طلب السائق الإلغاء")
        reasons += Reason("3", "changed_my_mind", "I changed my mind", "غيرت رأيي")
    }

    internal fun nextId() = ++lastId

    // ---- the calls a run or test makes ----

    /** The last code sent to [phone], or null. */
    @Synchronized
    fun codeFor(phone: String): String? = outbox.lastOrNull { key(it.to) == key(phone) }?.code

    /** A registered user; providers take their car and position in [extra]. Returns the user id. */
    @Synchronized
    fun addUser(
        phone: String, password: String = "", name: String = "", email: String = "", type: String = "customer",
        registrationType: String = "NORMAL", extra: Map<String, String> = emptyMap()
    ): Int {
        val u = User(nextId(), phone, name, email, password, type, registrationType, extra.toMutableMap())
        users[u.id] = u
        return u.id
    }

    /** A new session token for the user with [phone], as a sign-in would give (the app stores "Bearer <token>"). */
    @Synchronized
    fun signIn(phone: String): String = newToken(userByPhone(phone) ?: error("no user $phone"))

    /** A coupon code the customers can redeem; given [phone], that user already holds it. */
    @Synchronized
    fun addCoupon(code: String, name: String = code, price: Double = 10.0, type: String = "fixed", maxDiscount: Double = price, phone: String? = null): Int {
        val c = Coupon(nextId(), code, name, type, price, maxDiscount)
        coupons += c
        phone?.let { userCoupons.getOrPut(userByPhone(it)!!.id) { ArrayList() } += c.id }
        return c.id
    }

    /** The next request to [path] (e.g. "orders/create") gets these errors instead of its answer. */
    @Synchronized
    fun failNext(path: String, vararg errors: Pair<String, String>) {
        failures[path.removePrefix("/").removePrefix("api/")] = mapOf(*errors)
    }

    /** A provider takes the order: the given one, or the one nearest to the pick-up point. */
    @Synchronized
    fun acceptOrder(id: Int, providerId: Int? = null) {
        val o = order(id, "service_provider_is_being_selected", "service_provider_not_selected", "service_provider_selection_awaits")
        val providers = users.values.filter { it.type == "provider" }
        val p = if (providerId != null) users[providerId]!! else providers.minByOrNull {
            metres(o.fields.num("current_latitude"), o.fields.num("current_longitude"), it.extra.num("latitude"), it.extra.num("longitude"))
        } ?: error("no provider")
        o.providerId = p.id
        o.status = "service_provider_accepted"
        notify(o, "service_provider_accepted")
    }

    @Synchronized
    fun startOrder(id: Int) {
        val o = order(id, "service_provider_accepted")
        o.status = "service_is_being_provided"
        o.startedAt = Date()
        notify(o, "service_is_being_provided")
    }

    /** Ends the trip: the straight-line distance is charged, the bill and the transaction are made. */
    @Synchronized
    fun deliverOrder(id: Int) {
        val o = order(id, "service_is_being_provided")
        val km = metres(o.fields.num("current_latitude"), o.fields.num("current_longitude"),
            o.fields.num("destination_latitude"), o.fields.num("destination_longitude")) / 1000
        val total = o.service.initialPrice + km * o.service.pricePerKm
        o.discount = o.coupon?.let { min(if (it.type == "percentage") total * it.price / 100 else it.price, min(it.maxDiscount, total)) } ?: 0.0
        o.km = km
        o.amount = total
        o.billId = nextId()
        o.status = "delivered"
        transactions += Transaction(nextId(), o.customerId, total - o.discount, "TO", o.id)
        notify(o, "service_delivered")
    }

    /** No provider took the order: the customer's socket gets service_provider_not_selected. */
    @Synchronized
    fun notProviderFound(id: Int) {
        val o = order(id, "service_provider_is_being_selected")
        o.status = "service_provider_not_selected"
        sockets.send(o.customerId, "service_provider_not_selected", nodeOrder(o))
        push(o.customerId, mapOf("notify_type" to "no_provider_in_your_place", "additional_data" to gson.toJson(mapOf("order_id" to "${o.id}"))))
    }

    /** Sends receiving_notification (a push's data) to [userId]'s sockets, or to all when null. */
    @Synchronized
    fun socketNotify(userId: Int?, notifyType: String, additionalData: String? = null, title: String? = null, body: String? = null) {
        push(userId, listOfNotNull("notify_type" to notifyType, additionalData?.let { "additional_data" to it },
            title?.let { "title" to it }, body?.let { "body" to it }).toMap())
    }

    /** A provider's car moves; connected customers get index with the cars near them. */
    @Synchronized
    fun moveCar(providerId: Int, latitude: Double, longitude: Double) {
        users[providerId]!!.extra += mapOf("latitude" to "$latitude", "longitude" to "$longitude")
        sockets.sendIndex()
    }

    // ---- helpers for the handlers ----

    private fun order(id: Int, vararg from: String): Order {
        val o = orders.firstOrNull { it.id == id } ?: error("no order $id")
        check(o.status in from) { "order $id is ${o.status}" }
        return o
    }

    private fun notify(o: Order, type: String) =
        push(o.customerId, mapOf("notify_type" to type, "additional_data" to gson.toJson(orderJson(o))))

    private fun push(userId: Int?, data: Map<String, String>) {
        pushes += Push(userId, data)
        sockets.send(userId, "receiving_notification", data)
    }

    internal fun userByPhone(phone: String?) = users.values.firstOrNull { key(it.phone) == key(phone) }

    internal fun newToken(u: User): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = u.id
        return token
    }

    /** Cars near a point (all cars when it is unknown), in the shape of the app's MoveResponse. */
    @Synchronized
    internal fun nearbyCars(latitude: Double?, longitude: Double?): List<Map<String, Any?>> =
        users.values.filter {
            it.type == "provider" && it.extra["latitude"] != null && (latitude == null || longitude == null ||
                metres(latitude, longitude, it.extra.num("latitude"), it.extra.num("longitude")) < 10_000)
        }.map {
            val now = System.currentTimeMillis()
            mapOf("\$loki" to it.id, "active" to 1, "latitude" to it.extra["latitude"], "longitude" to it.extra["longitude"],
                "meta" to mapOf("created" to now, "revision" to 0, "updated" to now, "version" to 0),
                "option_id" to it.extra["car_type_id"]?.toIntOrNull(), "user_id" to it.id, "user_type" to "provider")
        }

    @Synchronized
    private fun handle(r: Request): Reply = when {
        r.path == "/outbox" || r.path.startsWith("/provider/") -> json(runApi(r))
        else -> {
            requests += r
            val sub = r.path.removePrefix("/api/")
            when {
                r.path.startsWith("/api/") -> try {
                    failures.remove(sub)?.let { throw Fail(it) }
                    api(r, sub)?.let { json(mapOf("message" to "success", "data" to it, "errors" to emptyMap<String, String>())) }
                        ?: json(mapOf("message" to "not_found"), 404)
                } catch (f: Fail) {
                    json(mapOf("message" to "failed", "errors" to f.errors))
                }
                r.path == "/maps/api/directions/json" -> json(directions(r["origin"], r["destination"]))
                r.path == "/criminal_record_check.html" -> Reply(200, PAGE.toByteArray(), "text/html; charset=utf-8")
                r.path.startsWith("/uploads/") && uploads.containsKey(r.path.substringAfterLast('/')) ->
                    Reply(200, uploads[r.path.substringAfterLast('/')]!!, "image/jpeg")
                else -> json(mapOf("message" to "not_found"), 404)
            }
        }
    }

    /** The same calls over HTTP, for runs: parameters by query or form. */
    private fun runApi(r: Request): Any? {
        val id = r["order_id"]?.toInt() ?: 0
        return when (r.path) {
            "/outbox" -> r["phone"]?.let { mapOf("code" to codeFor(it)) } ?: outbox
            "/provider/reset" -> reset()
            "/provider/users" -> mapOf("user_id" to addUser(r["phone"]!!, r["password"] ?: "", r["name"] ?: "", r["email"] ?: "",
                r["type"] ?: "customer", r["registration_type"] ?: "NORMAL",
                r.params - listOf("phone", "password", "name", "email", "type", "registration_type")))
            "/provider/sign_in" -> mapOf("token" to signIn(r["phone"]!!))
            "/provider/coupons" -> mapOf("coupon_id" to addCoupon(r["code"]!!, r["name"] ?: r["code"]!!, r["price"]?.toDouble() ?: 10.0,
                r["coupon_type"] ?: "fixed", r["max_discount"]?.toDouble() ?: r["price"]?.toDouble() ?: 10.0, r["phone"]))
            "/provider/fail_next" -> failNext(r["path"]!!, *(r.params - "path").toList().toTypedArray())
            "/provider/accept" -> acceptOrder(id, r["provider_id"]?.toInt())
            "/provider/start" -> startOrder(id)
            "/provider/deliver" -> deliverOrder(id)
            "/provider/not_found" -> notProviderFound(id)
            "/provider/move" -> moveCar(r["provider_id"]!!.toInt(), r["latitude"]!!.toDouble(), r["longitude"]!!.toDouble())
            "/provider/notify" -> socketNotify(r["user_id"]?.toInt(), r["notify_type"]!!,
                r["additional_data"] ?: r["order_id"]?.let { gson.toJson(orderJson(order(id, *STATUSES))) }, r["title"], r["body"])
            "/provider/requests" -> requests
            "/provider/pushes" -> pushes
            "/provider/user_infos" -> userInfos
            else -> error("unknown ${r.path}")
        }.let { if (it == Unit) mapOf("message" to "success") else it }
    }

    companion object {
        internal val STATUSES = arrayOf("service_provider_is_being_selected", "service_provider_not_selected",
            "service_provider_selection_awaits", "service_provider_accepted", "service_is_being_provided",
            "delivered", "cancelled", "suspended")

        private const val PAGE = "<html><head><meta charset=\"utf-8\"><title>Criminal record check</title></head>" +
            "<body><h1>Criminal record check</h1><p>Every provider passes a criminal record check before driving.</p></body></html>"

        /** Starts the HTTP side on [port] and socket.io on [socketPort], both on 127.0.0.1 (0: a free port). */
        fun start(port: Int = 0, socketPort: Int = 0): Backend {
            val loopback = InetAddress.getByName("127.0.0.1")
            val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
            return Backend(http, if (socketPort != 0) socketPort else ServerSocket(0, 0, loopback).use { it.localPort })
        }
    }
}

internal fun key(phone: String?) = phone.orEmpty().filter { it.isDigit() }

internal fun Map<String, String>.num(name: String) = this[name]?.toDoubleOrNull() ?: 0.0
