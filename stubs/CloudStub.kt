// Stand-in for the cloud server (not the real service): a JDK HttpServer on a loopback port for tests.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

/** Answers device, WiFi and scene commands by the rules of design.md and records each one it carried out. */
class CloudStub : AutoCloseable {
    val linkedHouses = mutableSetOf<String>()
    val lockedDevices = mutableSetOf<String>()
    val offlineEsps = mutableSetOf<String>()
    /** "<path> <deviceId or sceneId>=<state>" for each command carried out, in order. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val deviceId = body.optString("deviceId")
        val (code, answer) = when {
            path !in setOf("/device-command", "/wifi-command", "/scene") -> 404 to "{}"
            body.getString("house") !in linkedHouses -> 401 to JSONObject().put("error", "House not linked").toString()
            path == "/scene" -> { log.add("$path ${body.getString("sceneId")}"); 200 to "{}" }
            body.optString("espId") in offlineEsps -> 503 to "{}"
            deviceId in lockedDevices -> 423 to "{}"
            else -> {
                log.add("$path $deviceId=${body.getBoolean("state")}")
                200 to "{}"
            }
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
