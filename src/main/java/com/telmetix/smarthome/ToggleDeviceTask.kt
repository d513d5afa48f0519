package com.telmetix.smarthome

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs one widget toggle: direct UDP to the ESP32 first, then a cloud command, then a delayed
 * check that the new state was confirmed.
 */
class ToggleDeviceTask(
    private val espId: String,
    private var espIp: String,
    private val provider: SmartHomeWidgetProvider,
    private val prefs: SharedPreferences,
    private val widgetId: Int,
    private val deviceId: String,
    private val newState: String,
    private val hmacSecret: String,
    private val deviceName: String,
    private val context: Context,
    private val houseName: String,
    private val roomName: String,
    private val currentState: String
) {

    /**
     * Execute the toggle task
     */
    suspend fun run() {
        try {
            // Try UDP for ESP32 devices first
            var udpSent = false
            // Ids starting with "wifi_" never use UDP and go straight to sendWiFiCommand.
            if (!espId.startsWith("wifi_")) {
                // If no IP stored, try discovering the ESP32 via UDP
                if (espIp.isEmpty()) {
                    Log.d("SmartHomeWidget", "No ESP IP — trying UDP discovery for $espId")
                    val discoveredIp = discoverEsp32(espId)
                    if (discoveredIp != null) {
                        // The found IP is used for this toggle and saved under this widget's
                        // "esp_ip" key, so later toggles skip discovery.
                        espIp = discoveredIp
                        prefs.edit().putString(
                            SmartHomeWidgetProvider.getWidgetKey(widgetId, "esp_ip"),
                            espIp
                        ).apply()
                        Log.d("SmartHomeWidget", "Discovered ESP32 at $espIp")
                    }
                }

                if (espIp.isNotEmpty()) {
                    try {
                        // A non-numeric deviceId is sent as 0.
                        udpSent = provider.sendUdpCommand(
                            espId, deviceId.toIntOrNull() ?: 0, newState == "ON",
                            espIp, hmacSecret
                        )
                        if (udpSent) {
                            Log.d("SmartHomeWidget", "UDP toggle success: $deviceName -> $newState")
                        }
                    } catch (e: Exception) {
                        // Any UDP exception leaves udpSent false, so the cloud path below still
                        // runs.
                        Log.w("SmartHomeWidget", "UDP failed, falling back to cloud: ${e.message}")
                    }
                }
            }

            // A successful UDP toggle needs no cloud command and no confirmation check
            if (udpSent) return

            if (espId.startsWith("wifi_")) {
                provider.sendWiFiCommand(context, houseName, roomName, deviceId, newState == "ON")
                Log.d("SmartHomeWidget", "WiFi device toggle sent via cloud: $deviceName -> $newState")
            } else {
                provider.sendDeviceCommand(context, houseName, roomName, espId, deviceId, newState == "ON")
                Log.d("SmartHomeWidget", "ESP32 device toggle sent via cloud: $deviceName -> $newState")

                // Send a UDP sync nudge to the ESP32 when its IP is known
                if (espIp.isNotEmpty()) {
                    // The nudge is sent only after the cloud command, and only if an IP is known.
                    provider.sendSyncNudge(espId, espIp)
                }
            }

            // Wait 15 seconds in the background, then check if state changed
            delay(15000)

            // Get current stored state
            val storedState = prefs.getString(
                SmartHomeWidgetProvider.getWidgetKey(widgetId, "device_state"), newState
            ) ?: newState
            // The 14000 ms limit sits just under the 15000 ms wait, so a last_toggled written
            // during the wait counts as confirmation. A missing key reads as 0, which always
            // counts as unconfirmed.
            val storedLastToggled = prefs.getLong(
                SmartHomeWidgetProvider.getWidgetKey(widgetId, "last_toggled"), 0
            )

            // If state still equals new state and last_toggled hasn't been updated (meaning no real status update happened)
            if (storedState == newState && System.currentTimeMillis() - storedLastToggled > 14000) {
                // Handle the unconfirmed toggle on the main thread
                withContext(Dispatchers.Main) {
                    revertDeviceToggle(prefs, widgetId, currentState, context, provider, deviceName)
                }
            }
        } catch (e: SmartHomeWidgetProvider.DeviceLockedException) {
            // Specific exceptions must stay above the generic Exception clause, or their handlers
            // never run.
            Log.w("SmartHomeWidget", "Device locked: ${e.message}")
            withContext(Dispatchers.Main) {
                notifyDeviceLocked(prefs, widgetId, currentState, context, provider, deviceName)
            }
        } catch (e: SmartHomeWidgetProvider.WidgetNotLinkedException) {
            Log.w("SmartHomeWidget", "Widget not linked: ${e.message}")
            withContext(Dispatchers.Main) {
                notifyNotLinked(prefs, widgetId, currentState, context, provider, e)
            }
        } catch (e: SmartHomeWidgetProvider.DeviceOfflineException) {
            Log.w("SmartHomeWidget", "Device offline: ${e.message}")
            withContext(Dispatchers.Main) {
                notifyDeviceOffline(prefs, widgetId, currentState, context, provider, deviceName)
            }
        } catch (e: Exception) {
            Log.e("SmartHomeWidget", "Error toggling device: ${e.message}", e)
            withContext(Dispatchers.Main) {
                notifyToggleFailed(prefs, widgetId, currentState, context, provider, deviceName)
            }
        }
    }
}
