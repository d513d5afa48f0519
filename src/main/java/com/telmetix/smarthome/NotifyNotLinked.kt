/*
 * Stores the given state for a widget that has no linked device, redraws it, and shows the
 * exception's message in a long toast.
 */
package com.telmetix.smarthome

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

/**
     * Widget is not linked to a device.
     * Reflect current state and inform the user.
     */
    fun notifyNotLinked(
        prefs: SharedPreferences,
        widgetId: Int,
        currentState: String,
        context: Context,
        provider: SmartHomeWidgetProvider,
        e: SmartHomeWidgetProvider.WidgetNotLinkedException
    ) {
        prefs.edit()
            .putString(SmartHomeWidgetProvider.getWidgetKey(widgetId, "device_state"), currentState)
            .apply()

        val widgetManager = AppWidgetManager.getInstance(context)
        provider.updateWidget(context, widgetManager, widgetId)
        // Falls back to a fixed text when the exception has no message; the long duration leaves
        // time to read it.
        Toast.makeText(context, e.message ?: "Widget not linked", Toast.LENGTH_LONG).show()
    }
