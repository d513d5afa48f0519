/*
 * Undoes the optimistic change after a failed toggle: it saves the given state under the widget's
 * device_state key, redraws the widget, and tells the user with a short toast.
 */
package com.telmetix.smarthome

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

/**
     * Generic failure for device toggle operations.
     * Revert optimistic UI and inform the user.
     */
    fun notifyToggleFailed(
        prefs: SharedPreferences,
        widgetId: Int,
        currentState: String,
        context: Context,
        provider: SmartHomeWidgetProvider,
        deviceName: String
    ) {
        // apply updates the preferences in memory immediately and persists them asynchronously.
        prefs.edit()
            .putString(SmartHomeWidgetProvider.getWidgetKey(widgetId, "device_state"), currentState)
            .apply()

        val widgetManager = AppWidgetManager.getInstance(context)
        provider.updateWidget(context, widgetManager, widgetId)
        Toast.makeText(context, "Failed to toggle $deviceName", Toast.LENGTH_SHORT).show()
    }
