/*
 * Shared helpers that drive the widget the way a launcher would, using Robolectric's shadows of
 * AppWidgetManager and the main looper. A test places a widget, configures it by clicking visible
 * text in WidgetConfigActivity, then reads the inflated RemoteViews as real views and taps them.
 * tap and waitUntil drain the main looper so broadcasts and work posted back from background
 * threads run before assertions.
 */
package com.telmetix.smarthome

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the widget as the launcher does: places it, runs WidgetConfigActivity, reads and taps its views. */
open class WidgetTestSupport {
    /**
     * Getters, read afresh on each use, so they follow the application of the current test.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * Returns a new widget id bound to the provider and its layout, with no widget keys stored
     * yet.
     */
    fun placeWidget(): Int = widgets.createWidget(SmartHomeWidgetProvider::class.java, R.layout.smart_home_widget)

    fun startConfig(widgetId: Int?): Activity {
        val intent = Intent(context, WidgetConfigActivity::class.java)
        // A null id leaves the extra out, for testing the activity's missing-id path.
        widgetId?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        // setup() runs create, start and resume, so the screen's views exist when this returns.
        return Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
    }

    /** Places a widget and picks the option named [name] in its configuration screen. */
    fun placeAndChoose(name: String): Int {
        val widgetId = placeWidget()
        click(startConfig(widgetId), name)
        return widgetId
    }

    /** Places a device widget for one device that the app listed. */
    fun placeDevice(name: String, deviceId: String, espId: String, espIp: String, house: String = "Villa"): Int {
        // Replaces available_devices with this one device, so each call overwrites the list the
        // previous call wrote.
        prefs.edit().putString(
            "available_devices",
            """[{"name":"$name","deviceId":"$deviceId","espId":"$espId","type":"SWITCH","state":false,""" +
                """"house":"$house","room":"Kitchen","espIp":"$espIp"}]"""
        ).commit()
        return placeAndChoose(name)
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string.
     */
    fun View.find(text: String): View? = when {
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    fun click(activity: Activity, text: String) {
        var view = activity.window.decorView.find(text)!!
        // Climbs to the nearest clickable ancestor, since the text may sit inside a clickable row;
        // it throws if no ancestor is clickable.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    fun widgetView(widgetId: Int, viewId: Int): TextView = widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!

    /**
     * Hidden views give null, so tests can assert a view is not shown.
     */
    fun shown(widgetId: Int, viewId: Int): String? =
        widgetView(widgetId, viewId).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    fun tap(widgetId: Int) {
        widgetView(widgetId, R.id.widget_power).performClick()
        // Draining the looper runs the tap's broadcast, so the optimistic redraw is visible on
        // return.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each round drains the main looper so work posted back from IO coroutines runs, then
            // sleeps 20 ms to give background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
