/*
 * Finds a device's IP address on the local network by broadcasting one JSON discovery request over
 * UDP and reading replies until one carries the wanted espId. One socket handles the send and
 * every receive, and it is closed in finally on every path. Any failure, including a reply that is
 * not valid JSON, is logged and returned as null.
 */
package com.telmetix.smarthome

import android.util.Log
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Broadcasts a DISCOVERY_REQUEST on UDP 8888 and waits up to 1000ms for a
 * reply whose espId matches.
 *
 * Returns the sender's IP address as a String,
 * or null if no match is found within the timeout.
 */
suspend fun discoverEsp32(espId: String): String? {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            // Each receive blocks for at most 1000 ms, so together with the deadline below the
            // wait ends after about one second.
            socket.soTimeout = 1000
            socket.broadcast = true

            val request = JSONObject().apply {
                put("messageType", "DISCOVERY_REQUEST")
                put("source", "widget")
            }.toString().toByteArray(Charsets.UTF_8)

            // Defaults to the limited broadcast address; the esp32.discovery.address system
            // property can point it elsewhere.
            val broadcastAddr = InetAddress.getByName(System.getProperty("esp32.discovery.address", "255.255.255.255"))
            val sendPacket = DatagramPacket(request, request.size, broadcastAddr, SmartHomeWidgetProvider.ESP_PORT)
            socket.send(sendPacket)

            val buffer = ByteArray(1024)
            val deadline = System.currentTimeMillis() + 1000

            while (System.currentTimeMillis() < deadline) {
                try {
                    val receivePacket = DatagramPacket(buffer, buffer.size)
                    socket.receive(receivePacket)
                    val json = JSONObject(
                        String(receivePacket.data, 0, receivePacket.length, Charsets.UTF_8)
                    )
                    // Replies from other devices are skipped, and reading continues until the
                    // deadline.
                    if (json.optString("espId") == espId) {
                        return receivePacket.address.hostAddress
                    }
                } catch (e: SocketTimeoutException) {
                    break
                }
            }

            return null
        } catch (e: Exception) {
            Log.w("SmartHomeWidget", "Discovery failed: ${e.message}")
            return null
        } finally {
            socket?.close()
        }
}
