package com.sms.gateway

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each read takes the next recorded start and removes it. It is null once none remain.
     */
    private val started get() = shadowOf(app).nextStartedService

    @Test
    fun appStartStartsTheServiceFromSavedSettings() {
        // The application's own start, run by Robolectric before this test, recorded this intent.
        val intent = started
        assertEquals(SmsForegroundService::class.java.name, intent.component!!.className)
        assertEquals(SmsForegroundService.DEFAULT_SERVER_URL, intent.getStringExtra("server_url"))
        // With nothing saved, the key is passed as an empty string, not left out.
        assertEquals("", intent.getStringExtra("api_key"))
    }

    @Test
    fun bootActionsStartTheServiceUnlessAutoStartIsOff() {
        // Drops the start made when the application was created, so each broadcast's start is read
        // on its own.
        shadowOf(app).clearStartedServices()
        app.getSharedPreferences(SmsForegroundService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("api_key", "k").putString("server_url", "http://site").commit()
        val broadcast = { action: String ->
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
        }
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED, "android.intent.action.QUICKBOOT_POWERON")) {
            broadcast(action)
            val intent = started
            assertEquals("k", intent.getStringExtra("api_key"))
            assertEquals("http://site", intent.getStringExtra("server_url"))
        }
        // Screen-on is not one of the start actions, so nothing is recorded.
        broadcast(Intent.ACTION_SCREEN_ON)
        assertNull(started)

        app.getSharedPreferences(SmsForegroundService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("auto_start", false).commit()
        // Once auto_start is false, even a boot action records no start.
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNull(started)
    }

    @Test
    fun refusedBackgroundStartDoesNotCrashTheKeepAliveAlarm() {
        val background = object : ContextWrapper(app) {
            // Returning this keeps the receiver's calls on this wrapper, so the refusing override
            // is the one that runs.
            override fun getApplicationContext(): Context = this
            override fun startForegroundService(service: Intent): ComponentName? =
                throw ForegroundServiceStartNotAllowedException("app is in the background")
        }
        // The test passes only if onReceive returns without throwing.
        BootReceiver().onReceive(background, Intent(Intent.ACTION_BOOT_COMPLETED))
    }
}
