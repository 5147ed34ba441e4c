package com.sms.gateway

import android.app.Application

class ArsmssApp : Application() {
    override fun onCreate() {
        // Every process start goes through here, so the service comes back whenever the process is
        // recreated, not only when the activity opens.
        super.onCreate()

        // Start the service from saved preferences on app open
        SmsForegroundService.startFromPrefs(this)
    }
}
