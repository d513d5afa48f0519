/*
 * Rolls a widget back to the given state after its device reports being locked, then redraws the
 * widget and shows a short toast naming the device.
 */
package com.telmetix.smarthome

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

/**
     * Device is locked.
     * Restore the current state and inform the user.
     */
    fun notifyDeviceLocked(
        prefs: SharedPreferences,
        widgetId: Int,
        currentState: String,
        context: Context,
        provider: SmartHomeWidgetProvider,
        deviceName: String
    ) {
        // Stored under this widget's own key; apply makes the value readable at once and writes it
        // to disk in the background.
        prefs.edit()
            .putString(SmartHomeWidgetProvider.getWidgetKey(widgetId, "device_state"), currentState)
            .apply()

        val widgetManager = AppWidgetManager.getInstance(context)
        provider.updateWidget(context, widgetManager, widgetId)
        Toast.makeText(context, "$deviceName is locked", Toast.LENGTH_SHORT).show()
    }
