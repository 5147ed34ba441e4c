/*
 * Restarts the gateway after a normal or locked boot, a vendor quick-boot broadcast, or an app
 * update by calling SmsForegroundService.startFromPrefs; any other action is ignored.
 */
package com.sms.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                SmsForegroundService.startFromPrefs(context.applicationContext)
            }
        }
    }
}
