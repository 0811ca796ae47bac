// Stand-in for the SMS gateway that SmsAuth/SmsService.kt posts to, which can't be had here: a
// small HTTP server on 127.0.0.1 that checks each request's signature, keeps every message it
// accepts and prints it to standard output, so a person sees the code.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SmsGateway(private val apiKey: String) : JsonServer("/api/message") {
    data class Message(val from: String, val to: String, val text: String)

    val messages = CopyOnWriteArrayList<Message>()

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return refuse(exchange, 405, "POST only")
        val ts = exchange.requestHeaders.getFirst("ts") ?: ""
        val secret = exchange.requestHeaders.getFirst("secret") ?: ""
        if (secret != md5(ts + apiKey)) return refuse(exchange, 401, "wrong secret")
        val body = exchange.json()
        val to = body.text("destination")
        val text = body.text("text")
        if (to.isNullOrBlank() || text.isNullOrBlank()) return refuse(exchange, 400, "destination and text are required")
        val message = Message(body.text("number") ?: "", to, text)
        messages += message
        println("SMS to ${message.to}: ${message.text}")
        val item = mapOf(
            "uuid" to UUID.randomUUID().toString(),
            "status" to "sent",
            "status_time" to System.currentTimeMillis() / 1000,
            "to" to to
        )
        exchange.reply(200, mapOf("items" to listOf(item), "errors" to emptyList<Any>(), "count" to 1, "success" to true))
    }

    private fun refuse(exchange: HttpExchange, status: Int, error: String) =
        exchange.reply(status, mapOf("items" to emptyList<Any>(), "errors" to listOf(error), "count" to 0, "success" to false))

    private fun md5(input: String) =
        MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
