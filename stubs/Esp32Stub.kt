// Stand-in for the ESP32 board (not the real firmware): a UDP socket on 127.0.0.1:8888 for tests.
package stubs

import com.telmetix.smarthome.HmacByteFormatter
import com.telmetix.smarthome.SmartHomeWidgetProvider
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Answers discovery for its own espId, sets a relay on each correctly signed command, counts sync requests. */
class Esp32Stub(private val espId: String, private val secret: String) : AutoCloseable {
    val relays = java.util.concurrent.ConcurrentHashMap<Int, Boolean>()
    @Volatile var syncRequests = 0
    @Volatile var commands = 0
    private val socket = DatagramSocket(SmartHomeWidgetProvider.ESP_PORT, InetAddress.getByName("127.0.0.1"))

    init {
        Thread { serve() }.apply { isDaemon = true }.start()
    }

    private fun serve() {
        val buffer = ByteArray(1024)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketException) {
                return
            }
            val message = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
            val reply = when (message.optString("messageType")) {
                "DISCOVERY_REQUEST" -> JSONObject().put("messageType", "DISCOVERY_RESPONSE").put("espId", espId)
                "DEVICE_COMMAND" -> command(message)
                "SYNC_REQUEST" -> { syncRequests++; null }
                else -> null
            } ?: continue
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(bytes, bytes.size, packet.address, packet.port))
        }
    }

    private fun command(message: JSONObject): JSONObject? {
        if (message.getString("espId") != espId) return null
        commands++
        val deviceId = message.getInt("deviceId")
        val state = message.getBoolean("state")
        val nonce = message.getString("nonce")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal("$espId:$deviceId:$state:$nonce".toByteArray())
            .joinToString("", transform = HmacByteFormatter)
        val valid = expected == message.getString("hmac")
        if (valid) relays[deviceId] = state
        return JSONObject().put("messageType", "COMMAND_ACK").put("nonce", nonce).put("success", valid)
    }

    override fun close() = socket.close()
}
