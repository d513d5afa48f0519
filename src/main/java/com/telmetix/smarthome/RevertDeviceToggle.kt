/*
 * Silently undoes the optimistic change when a cloud toggle was not confirmed: it stores the given
 * state, redraws the widget, and only logs a debug line instead of showing a toast.
 */
package com.telmetix.smarthome

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
     * Cloud toggle was not confirmed.
     * Revert the optimistic UI change silently.
     */
    fun revertDeviceToggle(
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
        provider.updateWidget(context, widgetManager, widgetId)
        // Logged under the same SmartHomeWidget tag that discovery uses.
        Log.d("SmartHomeWidget", "Cloud toggle: reverted $deviceName to $currentState (no confirmation)")
    }
