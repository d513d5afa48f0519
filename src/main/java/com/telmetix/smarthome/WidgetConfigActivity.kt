/*
 * Runs when a home-screen widget is placed and lets the user bind it to one device, one scene or a
 * status summary. The option list is built in code from JSON array strings kept in the
 * "HomeWidgetPreferences" file. A tap writes that choice under keys prefixed with "widget_<id>_"
 * in the same file, redraws the widget and returns RESULT_OK. Backing out or pressing Cancel
 * leaves the RESULT_CANCELED set at start. Every configure method depends on appWidgetId having
 * been read in onCreate before any option can be tapped.
 */
package com.telmetix.smarthome

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * WidgetConfigActivity - Handles widget configuration during placement
 * 
 * When a user places a widget, this activity is shown to let them choose
 * what type of widget they want:
 * - Device Control (pick specific device)
 * - Scene Control (pick specific scene)
 * - Status Overview (devices on and power usage)
 */
class WidgetConfigActivity : Activity() {

    companion object {
        private const val TAG = "WidgetConfig"
    }

    /**
     * Set once in onCreate and then reused for every per-widget key prefix and for the result
     * intent, so all three configure paths address the same widget.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Set result to CANCELED initially (in case user backs out)
        setResult(RESULT_CANCELED)
        
        // Get widget ID from intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // A launch without the extra keeps the INVALID default, so the activity closes at once
        // with the cancelled result already in place and no UI is built.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID")
            finish()
            return
        }

        Log.d(TAG, "Configuring widget ID: $appWidgetId")

        // Build config UI programmatically
        buildConfigUI()
    }

    /**
     * Adds views top to bottom in this order: header, devices grouped by room, scenes, status,
     * Cancel. The device and scene parses have separate try blocks, so a malformed device list
     * still leaves the scene and status options usable.
     */
    private fun buildConfigUI() {
        val prefs = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        
        // Create ScrollView as root
        val scrollView = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#F5F5F5"))
        }
        
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding and margin values in this class are raw pixels, not dp, so spacing changes
            // with screen density.
            setPadding(32, 48, 32, 32)
        }

        // Header
        container.addView(TextView(this).apply {
            text = "Select Widget Type"
            textSize = 24f
            setTextColor(Color.parseColor("#333333"))
            setPadding(0, 0, 0, 16)
        })

        container.addView(TextView(this).apply {
            text = "Choose what this widget will display"
            textSize = 14f
            setTextColor(Color.parseColor("#666666"))
            setPadding(0, 0, 0, 32)
        })

        // Load available devices
        val devicesJson = prefs.getString("available_devices", "[]") ?: "[]"
        
        // A malformed string or a non-object element throws a JSONException. It is logged and that
        // section is skipped, but the views already added stay.
        try {
            val devices = JSONArray(devicesJson)
            
            if (devices.length() > 0) {
                // Convert to list of JSONObjects for sorting
                val deviceList = (0 until devices.length()).map { devices.getJSONObject(it) }
                
                // Group devices by room
                val devicesByRoom = linkedMapOf<String, MutableList<JSONObject>>()
                deviceList.forEach { device ->
                    val room = device.optString("room", "Home")
                    devicesByRoom.getOrPut(room) { mutableListOf() }.add(device)
                }
                
                // Add section for each room
                devicesByRoom.toSortedMap().forEach { (room, roomDevices) ->
                    container.addView(createSectionHeader(room.ifEmpty { "Home" }, Color.parseColor("#0066CC")))
                    
                    // Sort devices by deviceId within room (ascending: 1, 2, 3...)
                    roomDevices.sortedBy { 
                        // Sorting is numeric, so "2" comes before "10". Ids that are missing or
                        // not numbers count as 0 and sit with id "0". The sort is stable, so ties
                        // keep their stored order.
                        it.optString("deviceId", "0").toIntOrNull() ?: 0 
                    }.forEach { device ->
                        val name = device.optString("name", "Device")
                        val type = device.optString("type", "SWITCH")
                        val state = device.optBoolean("state", false)
                        
                        // Each prefix is removed wherever it appears, and then only the first
                        // character is capitalised. For example, "WIFI_SWITCH" with state true
                        // gives "Switch • ON", and "DEVICE_LIGHT_DIMMER" gives "Light_dimmer".
                        val subtitle = "${type.replace("WIFI_", "").replace("DEVICE_", "").lowercase().replaceFirstChar { it.uppercase() }} • ${if (state) "ON" else "OFF"}"
                        
                        container.addView(createOptionButton(
                            name, 
                            subtitle,
                            "●", 
                            Color.parseColor("#0066CC")
                        ) {
                            // The lambda captures this device's own JSONObject, so a tap writes
                            // exactly the fields of the row that was shown.
                            configureDeviceWidget(device)
                        })
                    }
                }
            } else {
                // Fallback if no devices were saved by the app
                container.addView(createSectionHeader("Devices", Color.parseColor("#0066CC")))
                container.addView(TextView(this).apply {
                    text = "No devices configured. Open the app first."
                    textSize = 13f
                    setTextColor(Color.parseColor("#999999"))
                    setPadding(16, 16, 16, 16)
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing devices: ${e.message}")
        }

        // Scenes section
        container.addView(createSectionHeader("Scenes", Color.parseColor("#FF9800")))

        // Load available scenes from SharedPreferences
        val scenesJson = prefs.getString("available_scenes", "[]") ?: "[]"
        
        // The Scenes header is added before this try block, so it remains even when parsing fails.
        // Because buttons are added inside the loop, a bad element at index i keeps the buttons
        // for 0..i-1 and drops the rest.
        try {
            val scenes = JSONArray(scenesJson)
            
            if (scenes.length() > 0) {
                for (i in 0 until scenes.length()) {
                    val scene = scenes.getJSONObject(i)
                    val name = scene.optString("name", "Scene")
                    val deviceCount = scene.optInt("deviceCount", 0)
                    container.addView(createOptionButton(
                        name,
                        "$deviceCount devices",
                        "★",
                        Color.parseColor("#FF9800")
                    ) {
                        configureSceneWidget(scene)
                    })
                }
            } else {
                // Fallback if no scenes were saved by the app
                container.addView(TextView(this).apply {
                    text = "No scenes configured."
                    textSize = 13f
                    setTextColor(Color.parseColor("#999999"))
                    setPadding(16, 16, 16, 16)
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing scenes: ${e.message}")
        }

        // Status widget option
        container.addView(createSectionHeader("Status", Color.parseColor("#009688")))
        // Added outside both try blocks, so the status option is offered even when no device or
        // scene could be read.
        container.addView(createOptionButton(
            "Room Status",
            "Shows devices on and power usage",
            "●",
            Color.parseColor("#009688")
        ) {
            configureStatusWidget()
        })

        // Cancel button
        container.addView(Button(this).apply {
            text = "Cancel"
            setTextColor(Color.parseColor("#666666"))
            setBackgroundColor(Color.parseColor("#E0E0E0"))
            setPadding(32, 24, 32, 24)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 32, 0, 0)
            }
            // Closing here keeps RESULT_CANCELED from onCreate, which signals to the host that
            // placement did not complete.
            setOnClickListener { finish() }
        })

        scrollView.addView(container)
        setContentView(scrollView)
    }

    private fun createSectionHeader(title: String, color: Int): TextView {
        return TextView(this).apply {
            text = title
            textSize = 16f
            setTextColor(color)
            setPadding(0, 24, 0, 12)
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
    }

    /**
     * Builds a white row with an icon, a text column and an arrow, and the whole row takes the
     * click. The text column has width 0 and weight 1, so it fills the space left over and pushes
     * the arrow to the right edge.
     */
    private fun createOptionButton(
        name: String, 
        subtitle: String, 
        icon: String, 
        color: Int, 
        onClick: () -> Unit
    ): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(24, 20, 24, 20)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 8)
            }
            
            isClickable = true
            // Focusable lets keyboard or D-pad navigation reach the row, not only touch.
            isFocusable = true
            setOnClickListener { onClick() }

            // Icon
            addView(TextView(this@WidgetConfigActivity).apply {
                text = icon
                textSize = 24f
                setTextColor(color)
                setPadding(0, 0, 24, 0)
            })

            // Text container
            addView(LinearLayout(this@WidgetConfigActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )

                addView(TextView(this@WidgetConfigActivity).apply {
                    text = name
                    textSize = 16f
                    setTextColor(Color.parseColor("#333333"))
                })

                addView(TextView(this@WidgetConfigActivity).apply {
                    text = subtitle
                    textSize = 12f
                    setTextColor(Color.parseColor("#999999"))
                })
            })

            // Arrow
            addView(TextView(this@WidgetConfigActivity).apply {
                text = "›"
                textSize = 24f
                setTextColor(Color.parseColor("#CCCCCC"))
            })
        }
    }

    /**
     * Copies the tapped device's fields into per-widget keys, and every value is stored as a
     * string. Absent fields become "" except name and type, which fall back to "Device" and
     * "SWITCH". The boolean state is turned into "ON" or "OFF" so readers compare strings.
     */
    private fun configureDeviceWidget(device: JSONObject) {
        val prefs = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        
        val deviceName = device.optString("name", "Device")
        val deviceId = device.optString("deviceId", "")
        val espId = device.optString("espId", "")
        val deviceType = device.optString("type", "SWITCH")
        val state = device.optBoolean("state", false)
        val houseName = device.optString("house", "")
        val roomName = device.optString("room", "")
        val espIp = device.optString("espIp", "")
        
        // For widget id 42, this gives keys such as "widget_42_widget_mode" and
        // "widget_42_device_id". Keys for different widgets never collide because each widget's id
        // differs.
        val widgetKey = "widget_${appWidgetId}_"
        
        // apply() updates the in-memory preferences at once and writes to disk later. That is why
        // the onUpdate call in finishWithSuccess already sees these values.
        prefs.edit()
            .putString("${widgetKey}widget_mode", "device")
            .putString("${widgetKey}device_name", deviceName)
            .putString("${widgetKey}device_id", deviceId)
            .putString("${widgetKey}esp_id", espId)
            .putString("${widgetKey}device_type", deviceType)
            .putString("${widgetKey}device_state", if (state) "ON" else "OFF")
            .putString("${widgetKey}device_online", "true") // Assume online
            .putString("${widgetKey}house_name", houseName)
            .putString("${widgetKey}room_name", roomName)
            .putString("${widgetKey}esp_ip", espIp)
            .apply()
            
        Log.d(TAG, "Configured device widget: $deviceName (type: $deviceType, ip: $espIp) for widget $appWidgetId")
        
        finishWithSuccess()
    }

    /**
     * Reads the scene id from "id", unlike devices, which use "deviceId". Every new scene widget
     * starts with scene_active set to "false".
     */
    private fun configureSceneWidget(scene: JSONObject) {
        val prefs = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        
        val sceneName = scene.optString("name", "Scene")
        val sceneId = scene.optString("id", "")
        val houseName = scene.optString("house", "")
        val roomName = scene.optString("room", "")
        
        val widgetKey = "widget_${appWidgetId}_"
        
        prefs.edit()
            .putString("${widgetKey}widget_mode", "scene")
            .putString("${widgetKey}scene_name", sceneName)
            .putString("${widgetKey}scene_id", sceneId)
            .putString("${widgetKey}scene_active", "false")
            .putString("${widgetKey}house_name", houseName)
            .putString("${widgetKey}room_name", roomName)
            .apply()
            
        Log.d(TAG, "Configured scene widget: $sceneName for widget $appWidgetId")
        
        finishWithSuccess()
    }

    /**
     * Copies the current global summary keys into this widget's own keys. The stored values are a
     * snapshot taken at this moment, with defaults "Home", "" and "0" when a global key is absent.
     */
    private fun configureStatusWidget() {
        val prefs = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        
        // Get current main widget data
        val houseName = prefs.getString("house_name", "Home") ?: "Home"
        val roomName = prefs.getString("room_name", "") ?: ""
        val devicesOn = prefs.getString("devices_on", "0") ?: "0"
        val totalDevices = prefs.getString("total_devices", "0") ?: "0"
        val powerUsage = prefs.getString("power_usage", "0") ?: "0"
        
        val widgetKey = "widget_${appWidgetId}_"
        
        prefs.edit()
            .putString("${widgetKey}widget_mode", "status")
            .putString("${widgetKey}devices_on", devicesOn)
            .putString("${widgetKey}total_devices", totalDevices)
            .putString("${widgetKey}power_usage", powerUsage)
            .putString("${widgetKey}house_name", houseName)
            .putString("${widgetKey}room_name", roomName)
            .apply()
            
        // The log line reports the counts as strings. For example, devices_on "3", total_devices
        // "8" and power_usage "120" log as "3/8 ON, 120W".
        Log.d(TAG, "Configured status widget for widget $appWidgetId: $devicesOn/$totalDevices ON, ${powerUsage}W")
        
        finishWithSuccess()
    }

    /**
     * Must run only after a configure method has written its keys, since the redraw reads them.
     */
    private fun finishWithSuccess() {
        // Force update the widget so config changes are reflected immediately
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Calls onUpdate directly on a new provider instance instead of sending a broadcast, so
        // the redraw is requested before the result is set and the activity closes.
        val widgetProvider = SmartHomeWidgetProvider()
        widgetProvider.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
        
        val resultValue = Intent().apply {
            // The result intent carries the same widget id that the host passed in, which ties the
            // success result to this widget.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        
        setResult(RESULT_OK, resultValue)
        // RESULT_OK, set just above, is what tells the host to keep the placed widget.
        finish()
    }
}
