package com.sms.gateway

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Plays the system's part that Robolectric leaves out: the service that the app starts is created
 * once, given every recorded start intent in order, and destroyed on a recorded stop.
 */
class ServiceHost {
    private var controller: ServiceController<SmsForegroundService>? = null
    /**
     * Counts up with each start, as the system does, so each start gets a new id.
     */
    private var startId = 0

    val service: SmsForegroundService? get() = controller?.get()

    /** Saves the settings, then starts the service from them as the app and the boot receiver do. */
    fun startFromPrefs(serverUrl: String, apiKey: String? = null) {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(SmsForegroundService.PREFS_NAME, 0).edit()
        prefs.putString(SmsForegroundService.KEY_SERVER_URL, serverUrl)
        apiKey?.let { prefs.putString(SmsForegroundService.KEY_API_KEY, it) }
        prefs.commit()
        // Only the start made by the next line is run, not earlier ones.
        shadowOf(app).clearStartedServices()
        SmsForegroundService.startFromPrefs(app)
        sync()
    }

    fun sync() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            // The service is created on the first intent only. Later intents reach the same
            // instance.
            val running = controller ?: Robolectric.buildService(SmsForegroundService::class.java).create()
            controller = running.withIntent(intent).startCommand(0, ++startId)
        }
        // Each recorded stop destroys the service. Further stops find no controller and do
        // nothing.
        while (app.nextStoppedService != null) stop()
    }

    /** Runs the service's starts and stops, and the main looper's tasks for the given time. */
    fun idle(millis: Long = 500) {
        // This runs pending starts first, so the looper's tasks find the service.
        sync()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Looper tasks may record new starts or stops, so this syncs again.
        sync()
    }

    fun stop() {
        controller?.destroy()
        controller = null
    }
}
