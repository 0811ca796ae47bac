// Stand-in for the SMS gateway that SmsAuth/SmsService.kt posts to, which can't be had here: a
// small HTTP server on 127.0.0.1 that checks each request's signature, keeps every message it
// accepts and prints it to standard output, so a person sees the code.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SmsGateway(private val apiKey: String) {
    data class Message(val from: String, val to: String, val text: String)

    val messages = CopyOnWriteArrayList<Message>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/message") { exchange -> exchange.use { handle(it) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return reply(exchange, 405, "POST only")
        val ts = exchange.requestHeaders.getFirst("ts") ?: ""
        val secret = exchange.requestHeaders.getFirst("secret") ?: ""
        if (secret != md5(ts + apiKey)) return reply(exchange, 401, "wrong secret")
        val body = runCatching {
            gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        }.getOrNull()
        fun field(name: String) = body?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        val to = field("destination")
        val text = field("text")
        if (to.isNullOrBlank() || text.isNullOrBlank()) return reply(exchange, 400, "destination and text are required")
        val message = Message(field("number") ?: "", to, text)
        messages += message
        println("SMS to ${message.to}: ${message.text}")
        val item = mapOf(
            "uuid" to UUID.randomUUID().toString(),
            "status" to "sent",
            "status_time" to System.currentTimeMillis() / 1000,
            "to" to to
        )
        reply(exchange, 200, mapOf("items" to listOf(item), "errors" to emptyList<Any>(), "count" to 1, "success" to true))
    }

    private fun reply(exchange: HttpExchange, status: Int, error: String) =
        reply(exchange, status, mapOf("items" to emptyList<Any>(), "errors" to listOf(error), "count" to 0, "success" to false))

    private fun reply(exchange: HttpExchange, status: Int, body: Map<String, Any>) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun md5(input: String) =
        MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    fun stop() = server.stop(0)
}
