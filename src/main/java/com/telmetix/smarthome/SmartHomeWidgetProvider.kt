/*
 * Draws each home-screen widget from its per-widget keys in the HomeWidgetPreferences store and
 * turns taps on its power view into actions. updateWidget builds the RemoteViews for one of three
 * modes and wires the power view to a broadcast that returns to onReceive with the widget id. A
 * device tap stores and draws the flipped state first, then hands the switching to
 * ToggleDeviceTask on an IO coroutine. A scene tap posts to the cloud and marks the scene active
 * only after a 200. The UDP helpers sign and send JSON straight to a board on ESP_PORT, while
 * postToCloud maps the server's status codes to the exception types declared here.
 */
package com.telmetix.smarthome

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Draws each placed widget from its widget_<id>_* keys in "HomeWidgetPreferences" and takes the
 * taps on its button: a device widget toggles its device, a scene widget runs its scene.
 */
class SmartHomeWidgetProvider : AppWidgetProvider() {

    /**
     * ESP_PORT and getWidgetKey are public so the test board binds the same port and the tests
     * read and write the same keys as the provider.
     */
    companion object {
        private const val TAG = "SmartHomeWidget"
        /**
         * onReceive treats only broadcasts with this action as taps and passes every other action
         * on to AppWidgetProvider.
         */
        private const val ACTION_TAP = "com.telmetix.smarthome.WIDGET_TAP"
        const val ESP_PORT = 8888

        /** The key WidgetConfigActivity writes for one widget: "widget_<id>_<key>". */
        fun getWidgetKey(widgetId: Int, key: String): String = "widget_${widgetId}_$key"
    }

    /**
     * postToCloud throws these for HTTP 423, 401 and 503, so callers can tell a locked device, an
     * unlinked house and an offline board apart from other IOExceptions.
     */
    class DeviceLockedException(message: String) : Exception(message)
    /**
     * The message is nullable because it is the 401 body's "error" field, which is null when that
     * body is not JSON with such a field.
     */
    class WidgetNotLinkedException(message: String?) : Exception(message)
    class DeviceOfflineException(message: String) : Exception(message)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    /**
     * A missing key reads as the empty string, so a widget with no stored keys gets an empty
     * location line and no mode branch runs.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
        val prefs = prefs(context)
        fun value(key: String) = widgetValue(prefs, widgetId, key)
        val views = RemoteViews(context.packageName, R.layout.smart_home_widget)
        // Empty names are dropped before joining: "Villa" and "Kitchen" give "Villa • Kitchen",
        // only "Villa" gives "Villa", and neither gives an empty line.
        views.setTextViewText(
            R.id.widget_location,
            listOf(value("house_name"), value("room_name")).filter { it.isNotEmpty() }.joinToString(" • ")
        )
        val mode = value("widget_mode")
        // Visibility is set on every redraw: the status dot and online text show only for devices,
        // the device count only for status, and the power view for every mode but status.
        val deviceViews = if (mode == "device") View.VISIBLE else View.GONE
        views.setViewVisibility(R.id.widget_status_dot, deviceViews)
        views.setViewVisibility(R.id.widget_online_status, deviceViews)
        views.setViewVisibility(R.id.widget_devices, if (mode == "status") View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_power, if (mode == "status") View.GONE else View.VISIBLE)
        when (mode) {
            "device" -> {
                // Only the exact string "true" counts as online, so an absent device_online key
                // shows Offline with a red dot.
                val online = value("device_online") == "true"
                val state = value("device_state")
                views.setTextViewText(R.id.widget_title, value("device_name"))
                views.setTextColor(R.id.widget_status_dot, if (online) Color.GREEN else Color.RED)
                views.setTextViewText(R.id.widget_online_status, if (online) "Online" else "Offline")
                views.setTextViewText(R.id.widget_power, state)
                // Only exactly "ON" is yellow; any other state text, including an empty one, is
                // drawn white.
                views.setTextColor(R.id.widget_power, if (state == "ON") Color.YELLOW else Color.WHITE)
            }
            "scene" -> {
                views.setTextViewText(R.id.widget_title, value("scene_name"))
                // runScene stores "true" after a successful cloud call; once it is stored, this
                // view reads ACTIVE instead of RUN.
                views.setTextViewText(R.id.widget_power, if (value("scene_active") == "true") "ACTIVE" else "RUN")
                views.setTextColor(R.id.widget_power, Color.WHITE)
            }
            "status" -> {
                views.setTextViewText(R.id.widget_title, "Room Status")
                // With devices_on "2", total_devices "5" and power_usage "120" this reads "2 of 5
                // on • 120 W".
                views.setTextViewText(
                    R.id.widget_devices,
                    "${value("devices_on")} of ${value("total_devices")} on • ${value("power_usage")} W"
                )
            }
        }
        // The explicit component sends the tap back to this provider, and the extra tells
        // onReceive which widget was tapped.
        val tap = Intent(context, SmartHomeWidgetProvider::class.java)
            .setAction(ACTION_TAP)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // The widget id is also the request code, so each widget gets its own PendingIntent;
        // extras are not part of PendingIntent matching, so a shared code would let
        // FLAG_UPDATE_CURRENT overwrite one widget's id with another's.
        views.setOnClickPendingIntent(
            R.id.widget_power,
            PendingIntent.getBroadcast(
                context, widgetId, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        // updateAppWidget replaces the widget's whole layout rather than patching the previous
        // one.
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts, including the system's update requests, go to AppWidgetProvider, so
        // onUpdate still runs.
        if (intent.action != ACTION_TAP) return super.onReceive(context, intent)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The work outlives this receiver, so it keeps the application context.
        val appContext = context.applicationContext
        val prefs = prefs(appContext)
        // Any other mode, such as status or an empty one, leaves the tap without effect.
        when (widgetValue(prefs, widgetId, "widget_mode")) {
            "device" -> toggleDevice(appContext, prefs, widgetId)
            "scene" -> runScene(appContext, prefs, widgetId)
        }
    }

    /** Shows the flipped state at once, then lets ToggleDeviceTask carry it out off the main thread. */
    private fun toggleDevice(context: Context, prefs: SharedPreferences, widgetId: Int) {
        fun value(key: String) = widgetValue(prefs, widgetId, key)
        val currentState = value("device_state")
        // Anything but exactly "ON", including an empty state, flips to "ON".
        val newState = if (currentState == "ON") "OFF" else "ON"
        // apply() updates the in-memory prefs at once, so the redraw below already shows the new
        // state before any network work; the old state is passed to the task too, and the tests
        // expect it restored when the cloud refuses.
        prefs.edit().putString(getWidgetKey(widgetId, "device_state"), newState).apply()
        updateWidget(context, AppWidgetManager.getInstance(context), widgetId)

        // hmac_secret is an app-wide key shared by every widget, not a widget_<id>_ key.
        val hmacSecret = prefs.getString("hmac_secret", "") ?: ""
        // The order must match ToggleDeviceTask's constructor, since all arguments go by position
        // and several Strings can be swapped without a compile error.
        val task = ToggleDeviceTask(
            value("esp_id"), value("esp_ip"), this, prefs, widgetId, value("device_id"), newState, hmacSecret,
            value("device_name"), context, value("house_name"), value("room_name"), currentState
        )
        // Runs on the IO dispatcher because the task does socket and HTTP work, which Android
        // forbids on the main thread.
        CoroutineScope(Dispatchers.IO).launch { task.run() }
    }

    private fun runScene(context: Context, prefs: SharedPreferences, widgetId: Int) {
        fun value(key: String) = widgetValue(prefs, widgetId, key)
        // The body is built from this widget's keys before the coroutine starts.
        val command = JSONObject()
            .put("house", value("house_name"))
            .put("room", value("room_name"))
            .put("sceneId", value("scene_id"))
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Any exception here, including the 401, 423 and 503 types, skips the state write
                // and goes to the failure branch.
                postToCloud(context, "/scene", command)
                prefs.edit().putString(getWidgetKey(widgetId, "scene_active"), "true").apply()
                // RemoteViews updates and the failure message are done back on the main thread.
                withContext(Dispatchers.Main) {
                    updateWidget(context, AppWidgetManager.getInstance(context), widgetId)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Scene failed: ${e.message}")
                withContext(Dispatchers.Main) { showActivateSceneFailure(context, value("scene_name")) }
            }
        }
    }

    /** Sends a signed DEVICE_COMMAND to the ESP32; true only when it acknowledges success within 1000 ms. */
    fun sendUdpCommand(espId: String, deviceId: Int, state: Boolean, ip: String, secret: String): Boolean {
        // A fresh 16-byte random nonce per command goes into the signature and is also what the
        // reply has to echo to be accepted.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("", transform = NonceByteFormatter)
        // The signed text is espId:deviceId:state:nonce, for example esp_1:2:true:<nonce>, with
        // the Boolean written as true or false; the board must rebuild the same string with the
        // same secret to verify it.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val hmac = mac.doFinal("$espId:$deviceId:$state:$nonce".toByteArray(Charsets.UTF_8))
            .joinToString("", transform = HmacByteFormatter)
        val command = JSONObject()
            .put("messageType", "DEVICE_COMMAND")
            .put("espId", espId)
            .put("deviceId", deviceId)
            .put("state", state)
            .put("nonce", nonce)
            .put("hmac", hmac)
        // use closes the socket on every exit, including the returns inside the loop.
        DatagramSocket().use { socket ->
            socket.soTimeout = 1000
            sendToEsp(socket, command, ip)
            val buffer = ByteArray(1024)
            val deadline = System.currentTimeMillis() + 1000
            while (System.currentTimeMillis() < deadline) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    // No packet within the timeout counts as a failed command.
                    return false
                }
                val reply = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
                // Replies of another type or with another nonce, such as an ack for an earlier
                // command, are skipped and the wait goes on.
                if (reply.optString("messageType") == "COMMAND_ACK" && reply.optString("nonce") == nonce) {
                    // A matching ack still gives false when the board reports success false or
                    // leaves the field out, since optBoolean defaults to false.
                    return reply.optBoolean("success")
                }
            }
        }
        // Reached when the deadline passes while only unmatched packets arrived.
        return false
    }

    /** Asks the ESP32 to sync its state from the cloud; no answer is awaited. */
    fun sendSyncNudge(espId: String, ip: String) {
        // The socket closes right after sending, so any reply is dropped.
        DatagramSocket().use { socket ->
            sendToEsp(socket, JSONObject().put("messageType", "SYNC_REQUEST").put("espId", espId), ip)
        }
    }

    /**
     * The two cloud routes differ only in path and in whether espId is sent; deviceId goes as a
     * String here, unlike the Int in sendUdpCommand, and both throw whatever postToCloud throws.
     */
    fun sendDeviceCommand(
        context: Context, houseName: String, roomName: String, espId: String, deviceId: String, state: Boolean
    ) {
        postToCloud(
            context, "/device-command",
            JSONObject().put("house", houseName).put("room", roomName).put("espId", espId)
                .put("deviceId", deviceId).put("state", state)
        )
    }

    fun sendWiFiCommand(context: Context, houseName: String, roomName: String, deviceId: String, state: Boolean) {
        postToCloud(
            context, "/wifi-command",
            JSONObject().put("house", houseName).put("room", roomName).put("deviceId", deviceId).put("state", state)
        )
    }

    /** POSTs JSON to the prefs' cloud_url plus path; any answer but 200 is thrown as its exception. */
    private fun postToCloud(context: Context, path: String, body: JSONObject) {
        // cloud_url is read on every call; with none stored the URL is just the path, which has no
        // protocol, so URL() throws MalformedURLException.
        val connection = URL((prefs(context).getString("cloud_url", "") ?: "") + path)
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Connect and read are each bounded to 10 s, so a dead server fails the call rather
            // than hanging the coroutine.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/json")
            // Writing the body sends the request; reading responseCode then waits for the answer.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // errorStream is null on success and for errors without a body, so error falls back to
            // an empty string.
            val error = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            when (code) {
                200 -> return
                // The message is the server's "error" field, for example "House not linked"; a
                // body that is not JSON or lacks the field gives null.
                401 -> throw WidgetNotLinkedException(runCatching { JSONObject(error).getString("error") }.getOrNull())
                // The 423 and 503 messages carry the request body, not the server's answer.
                423 -> throw DeviceLockedException("Locked: $body")
                503 -> throw DeviceOfflineException("Offline: $body")
                else -> throw IOException("Cloud answered $code to $path")
            }
        } finally {
            // Runs after both the return and any throw.
            connection.disconnect()
        }
    }

    private fun sendToEsp(socket: DatagramSocket, message: JSONObject, ip: String) {
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        // Every datagram goes to ESP_PORT at the given address.
        socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), ESP_PORT))
    }

    private fun prefs(context: Context) = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    /**
     * A missing key and a stored null both read as the empty string.
     */
    private fun widgetValue(prefs: SharedPreferences, widgetId: Int, key: String) =
        prefs.getString(getWidgetKey(widgetId, key), "") ?: ""
}
