/*
 * Exercises the tap path of SmartHomeWidgetProvider against two loopback stubs: CloudStub for the
 * HTTP cloud and Esp32Stub for a board on the UDP port. Each test stores the shared HMAC secret
 * and the stub's URL, places device or scene widgets, taps them and waits until the stubs or prefs
 * reach the expected state. The cases cover direct UDP toggling, discovery of a board with no
 * stored IP, the cloud fallback with its timed revert, each cloud error with its toast, and
 * scenes.
 */
package com.telmetix.smarthome

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.CloudStub
import stubs.Esp32Stub

@RunWith(RobolectricTestRunner::class)
class WidgetToggleTest : WidgetTestSupport() {
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a fresh port.
     */
    private val cloud = CloudStub()
    /**
     * Kept so stop() can close the board a test started, freeing the UDP port for the next test.
     */
    private var board: Esp32Stub? = null

    @Before
    fun appData() {
        // Only Villa is linked, so houses named Unlinked get a 401 from the cloud.
        cloud.linkedHouses.add("Villa")
        prefs.edit().putString("hmac_secret", "s3cret").putString("cloud_url", cloud.url).commit()
    }

    @After
    fun stop() {
        board?.close()
        cloud.close()
    }

    private fun state(widgetId: Int) = prefs.getString(SmartHomeWidgetProvider.getWidgetKey(widgetId, "device_state"), null)

    @Test
    fun twoTapsTurnTheRelayOnAndOffOverUdp() {
        val esp = Esp32Stub("esp_1", "s3cret").also { board = it }
        val widgetId = placeDevice("Lamp", "2", "esp_1", "127.0.0.1")

        tap(widgetId)
        assertEquals("ON", shown(widgetId, R.id.widget_power))
        // waitUntil is needed because the UDP send runs on an IO coroutine after the tap returns.
        waitUntil { esp.relays[2] == true }
        tap(widgetId)
        assertEquals("OFF", shown(widgetId, R.id.widget_power))
        waitUntil { esp.relays[2] == false }

        // An empty cloud log shows that neither toggle fell back to the cloud.
        assertEquals(emptyList<String>(), cloud.log)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun withNoIpDiscoveryFindsTheBoardAndSavesItsIp() {
        val esp = Esp32Stub("esp_1", "s3cret").also { board = it }
        val widgetId = placeDevice("Lamp", "2", "esp_1", "")

        tap(widgetId)

        waitUntil { esp.relays[2] == true }
        // The test expects the address the board answered from to be stored for later taps.
        assertEquals("127.0.0.1", prefs.getString(SmartHomeWidgetProvider.getWidgetKey(widgetId, "esp_ip"), null))
    }

    @Test
    fun unconfirmedCloudTogglesRevertAfter15sUnlessTheAppConfirms() {
        // The board's secret differs from the app's, so it counts the command but rejects the
        // signature and sets no relay.
        val esp = Esp32Stub("esp_1", "wrong").also { board = it }
        val confirmed = placeDevice("Lamp", "1", "esp_1", "127.0.0.1")
        val unconfirmed = placeDevice("Fan", "2", "esp_2", "")
        val wifi = placeDevice("Plug", "5", "wifi_plug", "")

        for (widgetId in listOf(confirmed, unconfirmed, wifi)) tap(widgetId)

        // The board refuses the wrong HMAC and no board answers discovery for esp_2, so both go through the
        // cloud; only the one with a known IP gets a sync nudge.
        waitUntil { cloud.log.size == 3 && esp.syncRequests == 1 }
        assertEquals(
            setOf("/device-command 1=true", "/device-command 2=true", "/wifi-command 5=true"),
            cloud.log.toSet()
        )
        // Only Lamp had a stored IP, so exactly one command reached the board.
        assertEquals(1, esp.commands)
        assertEquals(emptyMap<Int, Boolean>(), esp.relays)
        assertEquals("ON", shown(unconfirmed, R.id.widget_power))

        Thread.sleep(2000)
        // After 2 s a fresh last_toggled time is stored for the confirmed widget, which the test
        // expects to keep it ON past the 15 s check while the other two revert.
        prefs.edit().putLong(SmartHomeWidgetProvider.getWidgetKey(confirmed, "last_toggled"), System.currentTimeMillis())
            .commit()
        // The 20 s bound covers the 15 s revert window plus slack.
        waitUntil(20000) { state(unconfirmed) == "OFF" && state(wifi) == "OFF" }
        // The confirmed widget, tapped first, has had its own check by now.
        Thread.sleep(500)
        // A condition that is already true drains the main looper once, so any pending redraw
        // lands before the checks.
        waitUntil { true }

        assertEquals("OFF", shown(unconfirmed, R.id.widget_power))
        assertEquals("ON", shown(confirmed, R.id.widget_power))
        // A revert is expected to happen without a toast.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun eachCloudFailureRestoresTheOldStateWithItsOwnToast() {
        // Device 3 is locked and esp_off is offline in the cloud, so those placements get 423 and
        // 503.
        cloud.lockedDevices.add("3")
        cloud.offlineEsps.add("esp_off")
        // Each placement is a lambda run inside the loop, so the last case's change to cloud_url
        // takes effect only before its own placement.
        val cases = listOf(
            { placeDevice("Heater", "3", "esp_1", "") } to "Heater is locked",
            { placeDevice("Lamp", "1", "esp_1", "", house = "Unlinked") } to "House not linked",
            { placeDevice("Pump", "1", "esp_off", "") } to "Pump is offline",
            {
                prefs.edit().putString("cloud_url", cloud.url + "/missing").commit()
                placeDevice("Fan", "1", "esp_1", "")
            } to "Failed to toggle Fan"
        )
        for ((place, toast) in cases) {
            val widgetId = place()
            tap(widgetId)
            // Right after the tap the flipped state shows, then each failure must show its own
            // toast and restore OFF both on screen and in prefs.
            assertEquals("ON", shown(widgetId, R.id.widget_power))
            waitUntil { ShadowToast.getTextOfLatestToast() == toast }
            assertEquals("OFF", shown(widgetId, R.id.widget_power))
            assertEquals("OFF", state(widgetId))
        }
        // No command was carried out by the cloud in any failure case.
        assertEquals(emptyList<String>(), cloud.log)
    }

    @Test
    fun tappingASceneRunsItAndAFailureSaysSo() {
        // Night belongs to a house that is not linked, so its cloud call gets a 401.
        prefs.edit().putString(
            "available_scenes",
            """[{"name":"Evening","id":"sc1","house":"Villa"},{"name":"Night","id":"sc2","house":"Unlinked"}]"""
        ).commit()
        val evening = placeAndChoose("Evening")
        val night = placeAndChoose("Night")

        tap(evening)
        waitUntil { shown(evening, R.id.widget_power) == "ACTIVE" }
        // The cloud received exactly one scene call, for sc1.
        assertEquals(listOf("/scene sc1"), cloud.log)
        assertEquals("true", prefs.getString(SmartHomeWidgetProvider.getWidgetKey(evening, "scene_active"), null))

        tap(night)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to activate Night" }
        // A failed scene keeps showing RUN, since scene_active is not written.
        assertEquals("RUN", shown(night, R.id.widget_power))
    }
}
