/*
 * Rolls a widget back to the given state when its device is unreachable, redraws it through the
 * provider, and shows a short toast saying the device is offline.
 */
package com.telmetix.smarthome

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

/**
     * Device is offline.
     * Revert to previous state and notify user.
     */
    fun notifyDeviceOffline(
        prefs: SharedPreferences,
        widgetId: Int,
        currentState: String,
        context: Context,
        provider: SmartHomeWidgetProvider,
        deviceName: String
    ) {
        prefs.edit()
            .putString(SmartHomeWidgetProvider.getWidgetKey(widgetId, "device_state"), currentState)
            .apply()

        val widgetManager = AppWidgetManager.getInstance(context)
        // The redraw comes after the save, so it runs once the rolled-back state is stored.
        provider.updateWidget(context, widgetManager, widgetId)
        Toast.makeText(context, "$deviceName is offline", Toast.LENGTH_SHORT).show()
    }
