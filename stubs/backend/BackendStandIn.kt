// Stand-in for the GarreRo company backend (the server behind the app's Shared*Interface Retrofit calls),
// written from the app's calls: an in-memory HTTP server on localhost, loaded from data.json.
package stubs.backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private typealias J = MutableMap<String, Any?>

object BackendStandIn {
    private class Req(val method: String, val p: List<String>, val query: Map<String, String>, val body: J, val token: String?)
    private class Res(val status: Int, val body: Any? = null, val cookie: String? = null)
    private class User(val data: J, var salt: String, var hash: String)
    private class Order(val data: J, val userId: String?, val created: Instant, val ready: Instant)
    private class Code(val code: String, val expires: Instant)

    private const val COOKIE = "garrero_session"
    private const val SESSION_DAYS = 30L
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmm")
    private val random = SecureRandom()
    private val emailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$")
    private val nameRegex = Regex("^[\\p{L} .'-]+$")

    private var server: HttpServer? = null
    private var clockOffset = Duration.ZERO
    private lateinit var data: J
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, Pair<String, Instant>>()
    private val resetCodes = HashMap<String, Code>()
    private val devices = HashMap<String, J>()
    private val orders = LinkedHashMap<String, Order>()

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 8790)
        println("Backend stand-in listening on http://localhost:${server!!.address.port}/")
        Thread.currentThread().join()
    }

    @Synchronized
    fun start(port: Int = 8790) {
        if (server != null) return
        reset()
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // Test-only helpers
    /** Reloads data.json and forgets users, sessions, orders and the clock offset. */
    @Synchronized
    fun reset() {
        @Suppress("UNCHECKED_CAST")
        data = json.fromJson(javaClass.classLoader.getResourceAsStream("data.json")!!.reader().readText()) as J
        listOf(users, sessions, resetCodes, devices, orders).forEach { it.clear() }
        clockOffset = Duration.ZERO
        data.l("users").forEach { u ->
            val m = LinkedHashMap(u.m()!!)
            val pw = m.remove("password") as String
            newUser(m, pw)
        }
        restaurants().forEach { r ->
            r.m("fulfillment")?.values?.forEach { f -> f.m()!!.putIfAbsent("display_hours", f.m()!!["hours"]) }
        }
        data.l("menus").flatMap { it.m()!!.l("menu_categories") }.flatMap { it.m()!!.l("items") }
            .forEach { i -> i.m()!!.putIfAbsent("price", i.m()!!.l("sizes").first().m()!!["price"]) }
    }

    /** The last password-reset code sent to [email]. */
    @Synchronized
    fun resetCode(email: String): String? = resetCodes[email.lowercase()]?.code

    /** Moves the stand-in's clock on (restaurant hours, order status, code expiry). */
    @Synchronized
    fun advanceClock(minutes: Long) {
        clockOffset = clockOffset.plusMinutes(minutes)
    }

    // HTTP
    private fun handle(ex: HttpExchange) {
        val res = try {
            val q = ex.requestURI.rawQuery?.split("&")?.filter { it.contains("=") }?.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            } ?: emptyMap()
            val text = ex.requestBody.reader().readText()
            @Suppress("UNCHECKED_CAST")
            val body = if (text.isBlank()) LinkedHashMap() else json.fromJson(text) as J
            val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
            val req = Req(ex.requestMethod, ex.requestURI.path.split("/").filter { it.isNotEmpty() }, q, body, token)
            synchronized(this) { route(req) }
        } catch (e: java.io.IOException) {
            error(400, "400", "Malformed request.")
        } catch (e: ClassCastException) {
            error(400, "400", "Malformed request.")
        } catch (e: Exception) {
            error(500, "500", "Something went wrong.")
        }
        res.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        val bytes = res.body?.let { json.toJson(it).toByteArray() }
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(res.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun route(r: Req): Res {
        val p = r.p
        fun at(verb: String, vararg pattern: String) =
            r.method == verb && p.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }
        return when {
            at("GET", "companies", "*") -> company(p[1])
            at("GET", "companies", "*", "sample-menu") ->
                if (p[1] == company()["id"]) Res(200, data.l("menus").first()) else notFound("company")
            at("GET", "manifest") -> Res(200, data["manifest"])
            at("GET", "restaurants", "*") -> restaurant(p[1])?.let { Res(200, it) } ?: notFound("restaurant")
            at("GET", "restaurants", "*", "menu") -> menu(p[1], r.query["when"])
            at("POST", "restaurants", "*", "delivery-range") -> deliveryRange(p[1], r.body)
            at("POST", "orders", "validate") -> validateOrder(r)
            at("POST", "orders") -> submitOrder(r)
            at("GET", "orders", "*") -> orders[p[1]]?.let { Res(200, view(it)) } ?: notFound("order")
            at("POST", "auth", "login") -> login(r.body)
            at("GET", "auth", "session") -> sessionUser(r)?.let { Res(200, it.data, cookie(r.token!!)) } ?: unauthorized()
            at("POST", "auth", "logout") -> {
                r.token?.let { sessions.remove(it) }
                Res(204, cookie = "$COOKIE=; Max-Age=0; Path=/")
            }
            at("POST", "auth", "password", "reset") -> resetPassword(r.body)
            at("POST", "auth", "password", "change") -> changePassword(r.body)
            at("POST", "customers") -> signUp(r.body)
            at("GET", "customers", "me") -> sessionUser(r)?.let { Res(200, it.data) } ?: unauthorized()
            at("GET", "customers", "me", "orders") -> sessionUser(r)?.let { orderHistory(it, r.query) } ?: unauthorized()
            at("PUT", "devices") -> updateDevice(r)
            p.firstOrNull() == "customers" && p.size >= 2 -> {
                val u = sessionUser(r) ?: return unauthorized()
                if (u.data["id"] != p[1]) return error(403, "403", "You can't change another customer's account.")
                when {
                    at("PATCH", "customers", "*") -> updateProfile(u, r.body)
                    at("PUT", "customers", "*", "notifications") -> {
                        r.body["optout"]?.let { u.data["optout"] = it }
                        Res(200, u.data)
                    }
                    at("POST", "customers", "*", "cards") -> addCard(u, r.body)
                    at("DELETE", "customers", "*", "cards", "*") -> remove(u.data.m("billing")!!.l("cards"), p[3], "card")
                    at("POST", "customers", "*", "addresses") -> saveAddress(u, null, r.body)
                    at("PUT", "customers", "*", "addresses", "*") -> saveAddress(u, p[3], r.body)
                    at("DELETE", "customers", "*", "addresses", "*") -> remove(u.data.m("delivery")!!.l("addresses"), p[3], "address")
                    else -> notFound("path")
                }
            }
            else -> notFound("path")
        }
    }

    // Company, restaurants, menus, delivery range
    private fun company() = data.m("company")!!
    private fun restaurants() = data.l("restaurants").map { it.m()!! }
    private fun restaurant(id: String?) = restaurants().firstOrNull { it["id"] == id }

    private fun company(id: String): Res =
        if (id != company()["id"]) notFound("company") else Res(200, LinkedHashMap(company()).apply { put("locations", restaurants()) })

    private fun activeMenu(r: J, t: LocalDateTime) = data.l("menus").map { it.m()!! }.firstOrNull { m ->
        m["restaurant_id"] == r["id"] && open(m.l("dayparts").map { mapOf("dow" to it.m()!!["dow"], "ranges" to listOf(it)) }, t)
    }

    private fun menu(restaurantId: String, time: String?): Res {
        val r = restaurant(restaurantId) ?: return notFound("restaurant")
        val t = time?.let { parseTime(it) ?: return error(400, "400", "Bad menu time.") } ?: now(r)
        return activeMenu(r, t)?.let { Res(200, it) } ?: error(404, "34001", "No menu is available at this time.")
    }

    private fun deliveryRange(restaurantId: String, address: J): Res {
        val r = restaurant(restaurantId) ?: return notFound("restaurant")
        if (address["latitude"] == null && address["zip"] == null) return error(422, "422", "The address needs a location.")
        return Res(200, mapOf("restaurant_id" to restaurantId, "delivery_ranges" to ranges(r, address)))
    }

    private fun ranges(r: J, a: J): List<J> {
        val lat = a.d("latitude")
        val lng = a.d("longitude")
        return r.l("delivery_zones").map { it.m()!! }.filter { z ->
            when (z["type"]) {
                "radius" -> lat != null && lng != null &&
                    miles(r.m("address")!!.d("latitude")!!, r.m("address")!!.d("longitude")!!, lat, lng) <= z.d("radius")!!
                "polygon" -> lat != null && lng != null && inPolygon(z.l("points").map { pt -> pt as List<*> }, lat, lng)
                "zipcode" -> a["zip"]?.toString()?.trim() in z.l("zipcodes")
                else -> false
            }
        }.map { z ->
            linkedMapOf("id" to z["id"], "zone_type" to z["type"], "max_miles" to z["radius"], "fee" to z["fee"],
                "min_order" to z["min_order"], "eta_minutes" to z["eta_minutes"])
        }
    }

    private fun miles(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 3958.8 * asin(sqrt(h))
    }

    private fun inPolygon(pts: List<List<*>>, lat: Double, lng: Double): Boolean {
        var inside = false
        var j = pts.size - 1
        for (i in pts.indices) {
            val (yi, xi) = pts[i].map { it as Double }
            val (yj, xj) = pts[j].map { it as Double }
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    // Time: restaurant local, on the stand-in's clock
    private fun instant(): Instant = Instant.now().plus(clockOffset)
    private fun zone(r: J): ZoneId = ZoneId.of(r["time_zone"] as String)
    private fun now(r: J): LocalDateTime = LocalDateTime.ofInstant(instant(), zone(r)).withSecond(0).withNano(0)
    private fun parseTime(s: String?) = try { LocalDateTime.parse(s, fmt) } catch (e: Exception) { null }

    private fun open(hours: List<Any?>, t: LocalDateTime): Boolean {
        val hhmm = "%02d%02d".format(t.hour, t.minute)
        return hours.any { h ->
            h.m()!!["dow"] == t.dayOfWeek.name.lowercase() &&
                h.m()!!.l("ranges").any { hhmm >= it.m()!!["start"] as String && hhmm <= it.m()!!["end"] as String }
        }
    }

    // Orders
    private fun validateOrder(req: Req): Res {
        val cart = priceCart(req.body, sessionUser(req), false)
        return Res(if (cart.second) 422 else 200, cart.first)
    }

    private fun priceCart(cart: J, user: User?, submit: Boolean): Pair<J, Boolean> {
        val out: J = LinkedHashMap(cart)
        val errors = ArrayList<J>()
        var blocked = false
        fun fail(code: String, message: String, value: String? = null, blocking: Boolean = true) {
            errors += err(code, message, value)
            blocked = blocked || blocking || submit
        }
        out["errors"] = errors
        val r = restaurant(cart.s("restaurant_id"))
        if (r == null) {
            fail("32001", "Ordering is unavailable at this restaurant.")
            return out to true
        }
        val options = cart.m("order_options")
        val method = cart.s("fulfillment_method") ?: options?.s("selected_delivery_type") ?: "pickup"
        out["fulfillment_method"] = method
        // 1. availability and time
        val now = now(r)
        val wanted = parseTime(cart.s("cn_when"))
        val scheduled = wanted != null && wanted.isAfter(now.plusMinutes(5))
        val t = if (scheduled) wanted!! else now
        val ahead = r.m("order_ahead")!!
        val hours = r.m("fulfillment")?.m(method)?.l("hours")
        val available = hours != null && open(hours, t) && (!scheduled || ahead[method] == true &&
            !t.isBefore(now.plusMinutes(ahead.d("min_lead_time")!!.toLong())) && !t.isAfter(now.plusDays(ahead.d("max_days")!!.toLong())))
        if (!available) {
            if (method == "delivery") fail("33001", "Delivery is not available at this time.")
            else fail("32001", "Ordering is unavailable at this time.")
        }
        out["cn_when"] = cart["cn_when"] ?: t.format(fmt)
        out["is_order_ahead"] = scheduled
        // 2. menu and items
        val menuId = cart.s("menu_id") ?: cart.s("restaurant_menu_id")
        val menu = activeMenu(r, t)?.takeIf { menuId == null || it["id"] == menuId }
        val items = ArrayList<J>()
        if (menu == null) fail("34001", "This menu is no longer available.")
        else cart.l("items").forEach { line -> priceLine(line.m()!!, menu)?.let { items += it } ?: run {
            val id = line.m()!!.s("id")
            fail("34002", "${line.m()!!["name"] ?: "An item"} is no longer available.", id, blocking = false)
        } }
        if (cart.l("items").isEmpty()) fail("422", "Your bag is empty.")
        out["items"] = items
        out["restaurant_menu_id"] = menu?.get("id")
        val subtotal = round(items.sumOf { it.d("item_sum_total")!! })
        // 3. delivery range, curbside vehicle
        var deliveryFee = 0.0
        if (method == "delivery") {
            val address = options?.m("selected_address") ?: cart.m("customer")?.m("delivery")?.m("address")
            val range = address?.let { ranges(r, it).firstOrNull() }
            when {
                address == null -> fail("422", "Choose a delivery address.")
                range == null -> fail("33001", "This address is outside the delivery zone.")
                subtotal < range.d("min_order")!! -> fail("422", "Delivery orders need a subtotal of at least $%.2f.".format(range.d("min_order")))
                else -> deliveryFee = range.d("fee")!!
            }
        }
        if (method == "curbside") {
            val vehicle = (options?.m("curbside") ?: cart.m("customer")?.m("curbside"))?.m("vehicle")
            if (vehicle?.s("vehicle_type").isNullOrBlank() || vehicle?.s("color").isNullOrBlank())
                fail("422", "Tell us your vehicle type and color for curbside pickup.")
        }
        // 4. discounts, credits, tax, fees, tip
        val discounts = ArrayList<J>()
        user?.data?.m("membership")?.let {
            discounts += discount(null, it["name"], "${it.d("percent")!!.toInt()}% member discount", round(subtotal * it.d("percent")!! / 100), true)
        }
        val code = cart.s("promo_code")?.trim()?.takeIf { it.isNotEmpty() }
        if (code != null) {
            val promo = data.l("promos").map { it.m()!! }.firstOrNull { it.s("code").equals(code, true) }
            val expired = promo?.s("expires")?.let { parseTime(it)!!.isBefore(now) } ?: false
            if (promo == null || expired || subtotal < (promo.d("min_subtotal") ?: 0.0)) {
                fail("35001", "$code is not valid.", code, blocking = false)
            } else {
                val amount = minOf(subtotal, promo.d("amount") ?: round(subtotal * promo.d("percent")!! / 100))
                if (discounts.isNotEmpty() && discounts[0].d("amount")!! >= amount) {
                    fail("35002", "A better discount is already applied.", code, blocking = false)
                } else {
                    discounts.clear()
                    discounts += discount(promo["code"], promo["name"], promo["description"], amount, false)
                }
            }
        }
        val discount = discounts.sumOf { it.d("amount")!! }
        val balance = user?.data?.d("credit_balance") ?: 0.0
        val credit = round(minOf(balance, subtotal - discount))
        val credits = if (credit > 0) listOf(linkedMapOf("name" to "GarreRo Bucks", "description" to "Account credit", "amount" to credit)) else listOf()
        val tax = round((subtotal - discount) * r.d("tax_rate")!!)
        val misc = r.m("misc_fee")!!
        val tip = cart.d("tip") ?: 0.0
        if (tip < 0) fail("422", "The tip can't be negative.")
        out.putAll(linkedMapOf("item_total" to subtotal, "subtotal" to subtotal, "discounts" to discounts, "credits" to credits,
            "sales_tax" to tax, "delivery_fee" to deliveryFee, "misc_fee" to misc, "tip" to tip,
            "total_due" to maxOf(0.0, round(subtotal - discount - credit + tax + deliveryFee + misc.d("amount")!! + tip))))
        return out to blocked
    }

    private fun discount(code: Any?, name: Any?, description: Any?, amount: Double, membership: Boolean) =
        linkedMapOf("promo_code" to code, "name" to name, "description" to description, "amount" to amount, "is_membership" to membership)

    /** A priced cart line, or null when the line's item is unknown, unavailable or has invalid modifiers. */
    private fun priceLine(line: J, menu: J): J? {
        val id = line.s("id")
        var size: J? = null
        val item = menu.l("menu_categories").flatMap { it.m()!!.l("items") }.map { it.m()!! }.firstOrNull { i ->
            size = i.l("sizes").map { it.m()!! }.firstOrNull { it["id"] == id } ?: if (i["id"] == id) i.l("sizes").first().m() else null
            size != null
        } ?: return null
        if (item["available"] == false) return null
        val sent = line.l("modifier_categories").map { it.m()!! }
        val categories = item.l("modifier_categories").map { it.m()!! }
        if (sent.any { c -> categories.none { it["id"] == c.s("id") } }) return null
        val outCategories = ArrayList<J>()
        var unit = size!!.d("price")!!
        for (c in categories) {
            val chosen = sent.firstOrNull { it.s("id") == c["id"] }
            val ids = chosen?.l("modifiers").orEmpty().map { if (it is Map<*, *>) it.m()!!.s("id") else str(it) }
            val mods = c.l("modifiers").map { it.m()!! }
            if (ids.size < c.d("min_quantity")!! || ids.size > c.d("max_quantity")!! || ids.any { m -> mods.none { it["id"] == m } }) return null
            if (chosen == null) continue
            val selections = ids.map { m -> mods.first { it["id"] == m } }
            unit += selections.sumOf { it.d("price")!! }
            outCategories += LinkedHashMap(chosen).apply { put("name", c["name"]); put("selections", selections) }
        }
        val quantity = maxOf(1, line.d("quantity")?.toInt() ?: 1)
        return LinkedHashMap(line).apply {
            putAll(mapOf("name" to item["name"], "size" to size!!["name"], "quantity" to quantity, "price" to unit,
                "item_sum_total" to round(unit * quantity), "modifier_categories" to outCategories,
                "instructions" to line["special_instructions"]))
        }
    }

    private fun submitOrder(req: Req): Res {
        val user = sessionUser(req)
        val (cart, blocked) = priceCart(req.body, user, true)
        if (blocked) return Res(422, cart)
        val customer = LinkedHashMap(req.body.m("customer") ?: LinkedHashMap())
        if (user != null) listOf("id", "email", "first_name", "last_name", "phone").forEach { customer[it] = user.data[it] }
        val guestError = when {
            customer.s("first_name").isNullOrBlank() || customer.s("last_name").isNullOrBlank() -> "Enter your first and last name."
            !emailRegex.matches(customer.s("email") ?: "") -> "Enter a valid email address."
            else -> null
        }
        val payment = guestError ?: payment(req.body, customer, user)
        if (payment is String) {
            val card = customer.m("billing")?.m("card")
            val value = card?.s("id") ?: card?.s("card_number")?.takeLast(4)
            return Res(422, cart.apply { put("errors", listOf(err(if (guestError == null) "36001" else "422", payment, value))) })
        }
        val card = payment.m()!!
        customer["billing"] = card
        val r = restaurant(cart.s("restaurant_id"))!!
        val created = instant()
        val scheduled = cart["is_order_ahead"] == true
        val method = cart.s("fulfillment_method")!!
        val address = cart.m("order_options")?.m("selected_address") ?: customer.m("delivery")?.m("address")
        val minutes = if (method == "delivery") ranges(r, address!!).first().d("eta_minutes")!! else r.d("prep_minutes")!!
        val readyLocal = if (scheduled) parseTime(cart.s("cn_when"))!! else now(r).plusMinutes(minutes.toLong())
        if (method == "delivery") customer["delivery"] = mapOf("address" to address)
        user?.data?.let { u -> cart.l("credits").forEach { u["credit_balance"] = round(u.d("credit_balance")!! - it.m()!!.d("amount")!!) } }
        val id = hex(8)
        val order: J = LinkedHashMap(cart)
        order.putAll(linkedMapOf("id" to id, "company_id" to company()["id"], "user_id" to user?.data?.get("id"),
            "restaurant" to r.filterKeys { it in setOf("id", "name", "locale_name", "phone", "address", "time_zone") },
            "customer" to customer, "time_zone" to r["time_zone"], "delivery_instructions" to address?.get("delivery_instructions"),
            "fulfillment_times" to linkedMapOf("created_at" to now(r).format(fmt),
                (if (method == "delivery") "estimated_arrival" else "estimated_pickup") to readyLocal.format(fmt)),
            "order_shopping_cart" to LinkedHashMap(cart).apply { remove("errors"); put("customer", customer) }))
        val stored = Order(order, user?.data?.get("id") as String?, created, readyLocal.atZone(zone(r)).toInstant())
        orders[id] = stored
        return Res(200, view(stored))
    }

    /** The order's card summary, or an error message. */
    private fun payment(body: J, customer: J, user: User?): Any {
        val card = customer.m("billing")?.m("card")
        val savedId = card?.s("id") ?: body.s("payment_method_id")?.takeIf { it.isNotEmpty() }
        return when {
            savedId != null -> user?.data?.m("billing")?.l("cards").orEmpty().map { it.m()!! }.firstOrNull { it["id"] == savedId }
                ?.let { summary(it.s("type"), it.s("last_four")) } ?: "Choose a saved card of your account."
            card?.s("type") == "GooglePay" ->
                if (card.s("token").isNullOrBlank()) "Google Pay is not available." else summary("GooglePay", null)
            card?.s("card_number") != null -> checkCard(card).let { it as? String ?: it.m()!!.let { c -> summary(c.s("type"), c.s("last_four")) } }
            else -> "Choose a payment method."
        }
    }

    private fun summary(type: String?, lastFour: String?): J = linkedMapOf("card_type" to type, "card_number_ending" to lastFour)

    /** Status moves on with the stand-in's clock: Submitted, Accepted after 2 minutes, Completed at the ready time. */
    private fun view(o: Order): J {
        val now = instant()
        val status = when {
            now.isBefore(o.created.plusSeconds(120)) -> "Submitted"
            now.isBefore(o.ready) -> "Accepted"
            else -> "Completed"
        }
        return LinkedHashMap(o.data).apply { put("status", status); put("is_current_order", status != "Completed") }
    }

    private fun orderHistory(u: User, q: Map<String, String>): Res {
        val limit = (q["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val offset = maxOf(0, q["offset"]?.toIntOrNull() ?: 0)
        val mine = orders.values.filter { it.userId == u.data["id"] && (q["company_id"] ?: company()["id"]) == it.data["company_id"] }.reversed()
        fun page(o: Int) = "/customers/me/orders?company_id=${company()["id"]}&limit=$limit&offset=$o"
        return Res(200, linkedMapOf("count" to mine.size, "next" to if (offset + limit < mine.size) page(offset + limit) else null,
            "previous" to if (offset > 0) page(maxOf(0, offset - limit)) else null, "results" to mine.drop(offset).take(limit).map { view(it) }))
    }

    // Customers
    private fun newUser(m: J, password: String): User {
        val id = (users.size + 1).toString()
        m["id"] = id
        m["email"] = m.s("email")!!.lowercase()
        m.putIfAbsent("optout", false)
        m["delivery"] = linkedMapOf("addresses" to ArrayList<Any?>())
        m["billing"] = linkedMapOf("cards" to ArrayList<Any?>())
        val salt = hex(8)
        return User(m, salt, hash(salt, password)).also { users[id] = it }
    }

    private fun byEmail(email: String?) = users.values.firstOrNull { it.data["email"] == email?.trim()?.lowercase() }

    private fun login(b: J): Res {
        val u = byEmail(b.s("email"))
        if (u == null || u.hash != hash(u.salt, b.s("password") ?: "")) return error(401, "10001", "Incorrect email or password.")
        return newSession(u)
    }

    private fun newSession(u: User): Res {
        val token = hex(16)
        sessions[token] = u.data["id"] as String to instant().plus(Duration.ofDays(SESSION_DAYS))
        return Res(200, u.data, cookie(token))
    }

    private fun cookie(token: String) = "$COOKIE=$token; Max-Age=${SESSION_DAYS * 86400}; Path=/; HttpOnly"

    private fun sessionUser(r: Req): User? {
        val (id, expires) = sessions[r.token ?: return null] ?: return null
        return if (expires.isAfter(instant())) users[id] else null
    }

    private fun signUp(b: J): Res {
        val email = b.s("email")?.trim() ?: ""
        val password = b.s("password") ?: ""
        profileError(b, true)?.let { return error(422, "422", it) }
        return when {
            !emailRegex.matches(email) -> error(422, "422", "Enter a valid email address.")
            byEmail(email) != null -> error(409, "409", "An account with this email already exists.")
            password.length < 8 -> error(422, "422", "Password must be at least 8 characters.")
            else -> newSession(newUser(b.filterKeys { it in setOf("email", "first_name", "last_name", "phone", "optout") }.toMutableMap(), password))
        }
    }

    private fun profileError(b: J, required: Boolean): String? {
        val names = listOf("first_name", "last_name").map { b.s(it) }
        val phone = b.m("phone")?.s("number")
        return when {
            names.any { if (it == null) required else !nameRegex.matches(it.trim()) } -> "Enter a valid first and last name."
            phone != null && !Regex("\\d{10}").matches(phone) -> "Enter a valid 10-digit phone number."
            else -> null
        }
    }

    private fun updateProfile(u: User, b: J): Res {
        profileError(b, false)?.let { return error(422, "422", it) }
        listOf("first_name", "last_name", "phone", "curbside").forEach { k -> b[k]?.let { u.data[k] = it } }
        return Res(200, u.data)
    }

    private fun resetPassword(b: J): Res {
        val u = byEmail(b.s("email")) ?: return Res(204)
        resetCodes[u.data["email"] as String] = Code("%06d".format(random.nextInt(1000000)), instant().plusSeconds(15 * 60))
        return Res(204)
    }

    private fun changePassword(b: J): Res {
        val u = byEmail(b.s("email"))
        val code = u?.let { resetCodes[it.data["email"]] }
        val password = b.s("password") ?: ""
        return when {
            u == null || code == null || code.code != b.s("verification_code")?.trim() -> error(422, "422", "The verification code is incorrect.")
            code.expires.isBefore(instant()) -> error(422, "422", "The verification code has expired. Request a new one.")
            password.length < 8 -> error(422, "422", "Password must be at least 8 characters.")
            else -> {
                resetCodes.remove(u.data["email"])
                u.salt = hex(8)
                u.hash = hash(u.salt, password)
                newSession(u)
            }
        }
    }

    private fun updateDevice(r: Req): Res {
        val token = r.body.s("token")
        if (token.isNullOrBlank()) return error(422, "422", "A device token is required.")
        devices[token] = LinkedHashMap(r.body).apply { sessionUser(r)?.let { put("user_id", it.data["id"]) } }
        return Res(204)
    }

    private fun saveAddress(u: User, id: String?, b: J): Res {
        @Suppress("UNCHECKED_CAST")
        val list = u.data.m("delivery")!!.l("addresses") as MutableList<Any?>
        val index = list.indexOfFirst { it.m()!!["id"] == id }
        if (id != null && index < 0) return notFound("address")
        if (listOf("street_address1", "city", "zip").any { b.s(it).isNullOrBlank() }) return error(422, "422", "Street, city and ZIP code are required.")
        val a: J = LinkedHashMap(b)
        a.remove("meta")
        a["id"] = id ?: hex(6)
        if (index < 0) list.add(0, a) else list[index] = a
        return Res(200, a)
    }

    private fun addCard(u: User, b: J): Res {
        val checked = checkCard(b)
        if (checked is String) return error(422, "422", checked)
        val card = checked.m()!!
        @Suppress("UNCHECKED_CAST")
        val list = u.data.m("billing")!!.l("cards") as MutableList<Any?>
        val index = list.indexOfFirst { it.m()!!["id"] == b.s("id") }
        card["id"] = if (index < 0) hex(6) else b.s("id")
        card["is_default"] = list.isEmpty() || index == 0
        if (index < 0) list.add(card) else list[index] = card
        return Res(200, card)
    }

    /** Card checks (Luhn, expiry, CVV, ZIP); the stored card, or an error message. Nothing is charged. */
    private fun checkCard(b: J): Any {
        val number = b.s("card_number")?.filter { it.isDigit() } ?: ""
        val amex = number.startsWith("34") || number.startsWith("37")
        val month = b.d("exp_month")?.toInt() ?: 0
        val year = (b.d("exp_year")?.toInt() ?: 0).let { if (it < 100) it + 2000 else it }
        val today = LocalDateTime.ofInstant(instant(), ZoneId.systemDefault())
        val zip = b.m("address")?.s("zip")?.trim() ?: ""
        val luhn = number.reversed().mapIndexed { i, c -> (c - '0').let { d -> if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d } }.sum() % 10 == 0
        return when {
            number.length !in 13..19 || !luhn -> "The card number is not valid."
            month !in 1..12 || year * 12 + month < today.year * 12 + today.monthValue -> "The card has expired."
            b.s("cvv")?.trim()?.let { Regex(if (amex) "\\d{4}" else "\\d{3}").matches(it) } != true -> "The security code is not valid."
            !Regex("\\d{5}|[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d").matches(zip) -> "The ZIP code is not valid."
            number == "4000000000000002" -> "Your card was declined."
            else -> linkedMapOf("type" to (b.s("type") ?: brand(number)), "last_four" to number.takeLast(4), "exp_month" to month,
                "exp_year" to year, "is_expired" to false)
        }
    }

    private fun brand(number: String) = when {
        number.startsWith("4") -> "Visa"
        number.startsWith("5") -> "MasterCard"
        number.startsWith("34") || number.startsWith("37") -> "American Express"
        number.startsWith("6") -> "Discover"
        else -> "Unknown"
    }

    private fun remove(list: List<Any?>, id: String, what: String): Res =
        if ((list as MutableList<Any?>).removeAll { it.m()!!["id"] == id }) Res(204) else notFound(what)

    // Helpers
    private fun err(code: String, message: String, value: String? = null): J = linkedMapOf("code" to code, "message" to message, "value" to value)
    private fun error(status: Int, code: String, message: String) = Res(status, mapOf("errors" to listOf(err(code, message))))
    private fun notFound(what: String) = error(404, "404", "No such $what.")
    private fun unauthorized() = error(401, "401", "Please sign in.")
    private fun round(x: Double) = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toDouble()
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun str(v: Any?): String? = if (v is Double && v % 1.0 == 0.0) v.toLong().toString() else v?.toString()
    @Suppress("UNCHECKED_CAST")
    private fun Any?.m(): J? = this as J?
    private fun J.m(k: String): J? = this[k].m()
    private fun J.l(k: String): List<Any?> = this[k] as List<Any?>? ?: emptyList()
    private fun J.s(k: String): String? = str(this[k])
    private fun J.d(k: String): Double? = (this[k] as? Number)?.toDouble() ?: (this[k] as? String)?.toDoubleOrNull()
}
