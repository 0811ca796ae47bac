// Stand-in for the store's loyalty-card server, which can't be had here: a small HTTP server on
// 127.0.0.1 that keeps cards in memory and answers the calls of DiscountCard/DiscountCardService.kt.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class CardServer(vararg initial: Pair<String, Card>) {
    data class Card(val owner: String, var points: Int = 0)

    /** Cards by the phone number the app sends (ten digits, no leading 7). */
    val cards = ConcurrentHashMap(initial.toMap())
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/card") { exchange -> exchange.use { handle(it) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        val phone = exchange.requestURI.rawQuery?.split("&")
            ?.map { it.split("=", limit = 2) }
            ?.firstOrNull { it[0] == "phoneNumber" }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path == "/api/card" -> {
                val body = runCatching {
                    gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
                }.getOrNull()
                val number = body?.get("phoneNumber")?.takeIf { it.isJsonPrimitive }?.asString
                val owner = body?.get("ownerName")?.takeIf { it.isJsonPrimitive }?.asString
                if (number.isNullOrBlank() || owner.isNullOrBlank()) return reply(exchange, 400, null)
                cards.putIfAbsent(number, Card(owner))
                reply(exchange, 201, null)
            }
            phone == null -> reply(exchange, 400, null)
            path == "/api/card" ->
                reply(exchange, 200, mapOf("exists" to cards.containsKey(phone), "owner" to cards[phone]?.owner))
            path == "/api/card/bonus" -> {
                val card = cards[phone] ?: return reply(exchange, 404, mapOf("error" to "no card for $phone"))
                reply(exchange, 200, mapOf("points" to card.points.toString()))
            }
            else -> reply(exchange, 404, null)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    fun stop() = server.stop(0)
}
