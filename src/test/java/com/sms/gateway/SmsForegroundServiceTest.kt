package com.sms.gateway

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.sms.gateway.stubs.PhoneSmsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.net.ConnectException

@RunWith(RobolectricTestRunner::class)
class SmsForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(SmsForegroundService.PREFS_NAME, Context.MODE_PRIVATE)
    private val host = ServiceHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun serviceRunsInTheForegroundAndTearsDown() {
        // A blank URL leaves the poller off. "k" is the gateway key.
        host.startFromPrefs("", "k")

        assertNotNull(shadowOf(host.service).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(SmsForegroundService.isRunning)
        // While the service runs, the gateway answers on 8080.
        assertEquals(200, http("GET", "$GATEWAY/").code)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // 15 minutes, which is 900000 ms.
        assertEquals(15 * 60 * 1000L, alarm.interval)

        // The keep-alive alarm fires the boot receiver, which starts the service again.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the recorded intent is checked here. The host does not run it.
        assertEquals("k", shadowOf(app).nextStartedService.getStringExtra("api_key"))

        host.stop()
        assertFalse(SmsForegroundService.isRunning)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // After the service is destroyed, nothing listens on 8080.
        assertTrue(runCatching { http("GET", "$GATEWAY/") }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun runningServerTakesTheKeyOfTheLatestStart() {
        // First start after install: the app starts the service before MainActivity makes the key.
        PhoneSmsService.install()
        // No key is given, so none is saved yet and the service starts without one.
        host.startFromPrefs("")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        host.idle()

        val sms = """{"phone":"3001","message":"a"}"""
        assertEquals(200, http("POST", "$GATEWAY/send", sms, mapOf("api_key" to prefs.getString("api_key", null)!!)).code)
        // After the activity's start, an empty key is refused, so the server checks the newest
        // key.
        assertEquals(403, http("POST", "$GATEWAY/send", sms, mapOf("api_key" to "")).code)
    }
}
