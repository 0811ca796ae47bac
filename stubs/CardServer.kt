// Stand-in for the store's loyalty-card server, which can't be had here: a small HTTP server on
// 127.0.0.1 that keeps cards in memory and answers the calls of DiscountCard/DiscountCardService.kt.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class CardServer(vararg initial: Pair<String, Card>) : JsonServer("/api/card") {
    data class Card(val owner: String, var points: Int = 0)

    /** Cards by the phone number the app sends (ten digits, no leading 7). */
    val cards = ConcurrentHashMap(initial.toMap())

    override fun handle(exchange: HttpExchange) {
        val phone = exchange.requestURI.rawQuery?.split("&")
            ?.map { it.split("=", limit = 2) }
            ?.firstOrNull { it[0] == "phoneNumber" }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path == "/api/card" -> {
                val body = exchange.json()
                val number = body.text("phoneNumber")
                val owner = body.text("ownerName")
                if (number.isNullOrBlank() || owner.isNullOrBlank()) return exchange.reply(400, null)
                cards.putIfAbsent(number, Card(owner))
                exchange.reply(201, null)
            }
            phone == null -> exchange.reply(400, null)
            path == "/api/card" ->
                exchange.reply(200, mapOf("exists" to cards.containsKey(phone), "owner" to cards[phone]?.owner))
            path == "/api/card/bonus" -> {
                val card = cards[phone] ?: return exchange.reply(404, mapOf("error" to "no card for $phone"))
                exchange.reply(200, mapOf("points" to card.points.toString()))
            }
            else -> exchange.reply(404, null)
        }
    }
}
