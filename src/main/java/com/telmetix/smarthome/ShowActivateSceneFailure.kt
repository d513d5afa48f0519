/*
 * Tells the user in a short toast that the named scene failed to activate.
 */
package com.telmetix.smarthome

import android.content.Context
import android.widget.Toast

fun showActivateSceneFailure(context: Context, sceneName: String) {
        Toast.makeText(context, "Failed to activate $sceneName", Toast.LENGTH_SHORT).show()
    }
