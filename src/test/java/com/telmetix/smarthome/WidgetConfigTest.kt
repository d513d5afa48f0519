/*
 * Checks WidgetConfigActivity end to end under Robolectric: each test places a widget, opens the
 * configuration screen for it, clicks an option by its text, then reads both the stored widget
 * keys and what the provider drew. The shared data lists two devices in different rooms of one
 * house, one scene and room totals, which the screen must show and the chosen widget must copy.
 */
package com.telmetix.smarthome

import android.app.Activity
import android.appwidget.AppWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetConfigTest : WidgetTestSupport() {

    @Before
    fun appData() {
        // commit writes synchronously, so the activity each test starts afterwards already sees
        // this data.
        prefs.edit()
            .putString(
                "available_devices",
                """[{"name":"Lamp","deviceId":"2","espId":"esp_1","type":"WIFI_SWITCH","state":true,""" +
                    """"house":"Villa","room":"Kitchen","espIp":"127.0.0.1"},""" +
                    """{"name":"Fan","deviceId":"1","espId":"esp_1","state":false,"house":"Villa","room":"Bedroom"}]"""
            )
            .putString("available_scenes", """[{"name":"Evening","id":"sc1","deviceCount":3,"house":"Villa","room":"Kitchen"}]""")
            .putString("house_name", "Villa")
            .putString("room_name", "Kitchen")
            .putString("devices_on", "2")
            .putString("total_devices", "5")
            .putString("power_usage", "120")
            .commit()
    }

    @Test
    fun choosingADeviceWritesItsKeysShowsItAndReturnsOk() {
        val widgetId = placeWidget()
        val activity = startConfig(widgetId)
        val screen = activity.window.decorView
        // Before any choice, the screen must list both rooms, both devices, the Lamp's type and
        // state line, the scene and the status option.
        for (listed in listOf("Kitchen", "Bedroom", "Lamp", "Fan", "Switch • ON", "Evening", "Room Status")) {
            assertNotNull(listed, screen.find(listed))
        }

        click(activity, "Lamp")

        // Choosing Lamp must copy its espId and espIp into that widget's own keys and draw it at
        // once.
        assertEquals("device", prefs.getString("widget_${widgetId}_widget_mode", null))
        assertEquals("esp_1", prefs.getString("widget_${widgetId}_esp_id", null))
        assertEquals("127.0.0.1", prefs.getString("widget_${widgetId}_esp_ip", null))
        assertEquals("Lamp", shown(widgetId, R.id.widget_title))
        assertEquals("Villa • Kitchen", shown(widgetId, R.id.widget_location))
        assertEquals("Online", shown(widgetId, R.id.widget_online_status))
        assertEquals("ON", shown(widgetId, R.id.widget_power))
        // Device mode hides the device count, so shown() gives null.
        assertNull(shown(widgetId, R.id.widget_devices))
        // The result must be RESULT_OK with the same widget id, since the launcher removes a
        // widget whose configuration does not return that.
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(widgetId, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun anOfflineDeviceShowsOfflineAndItsState() {
        val widgetId = placeAndChoose("Fan")
        // Only device_online is overwritten, then onUpdate redraws as the system would.
        prefs.edit().putString(SmartHomeWidgetProvider.getWidgetKey(widgetId, "device_online"), "false").commit()

        SmartHomeWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(widgetId))

        assertEquals("Offline", shown(widgetId, R.id.widget_online_status))
        // Fan was listed with state false, so its power view reads OFF.
        assertEquals("OFF", shown(widgetId, R.id.widget_power))
    }

    @Test
    fun choosingASceneShowsItWithARunButton() {
        val widgetId = placeAndChoose("Evening")

        assertEquals("sc1", prefs.getString("widget_${widgetId}_scene_id", null))
        assertEquals("Evening", shown(widgetId, R.id.widget_title))
        assertEquals("Villa • Kitchen", shown(widgetId, R.id.widget_location))
        assertEquals("RUN", shown(widgetId, R.id.widget_power))
        // Scene mode hides the online text.
        assertNull(shown(widgetId, R.id.widget_online_status))
    }

    @Test
    fun choosingRoomStatusShowsDevicesOnAndPower() {
        val widgetId = placeAndChoose("Room Status")

        assertEquals("Villa • Kitchen", shown(widgetId, R.id.widget_location))
        // The numbers come from the room totals above: 2 on, 5 in all, 120 W.
        assertEquals("2 of 5 on • 120 W", shown(widgetId, R.id.widget_devices))
        assertNull(shown(widgetId, R.id.widget_power))
        assertNull(shown(widgetId, R.id.widget_online_status))
    }

    @Test
    fun aMissingIdOrCancelLeavesResultCanceled() {
        // Without an id the activity must finish at once; with one, Cancel must also finish
        // without storing a widget_mode.
        val noId = startConfig(null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).resultCode)
        assertEquals(true, noId.isFinishing)

        val widgetId = placeWidget()
        val cancelled = startConfig(widgetId)
        click(cancelled, "Cancel")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertEquals(true, cancelled.isFinishing)
        assertNull(prefs.getString("widget_${widgetId}_widget_mode", null))
    }
}
