// Shared by the server stand-ins in stubs/: an HTTP server on 127.0.0.1 that reads and answers JSON.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

open class JsonServer(path: String) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(path) { exchange -> exchange.use { handle(it) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    protected open fun handle(exchange: HttpExchange) {}

    /** The request's JSON object, or null when the body is not one. */
    protected fun HttpExchange.json(): JsonObject? =
        runCatching { gson.fromJson(requestBody.reader().readText(), JsonObject::class.java) }.getOrNull()

    protected fun JsonObject?.text(name: String): String? = this?.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    protected fun HttpExchange.reply(status: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { responseBody.write(it) }
    }
}
