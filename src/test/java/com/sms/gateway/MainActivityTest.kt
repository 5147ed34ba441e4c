package com.sms.gateway

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.sms.gateway.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same preferences file the service and the activity read.
     */
    private val prefs = app.getSharedPreferences(SmsForegroundService.PREFS_NAME, Context.MODE_PRIVATE)
    private val host = ServiceHost()

    @After
    fun tearDown() = host.stop()

    private lateinit var activity: MainActivity

    /** Opens the screen with the service running; a blank school URL leaves the poller off. */
    private fun open(): ActivityMainBinding {
        // Drops the start made when the application was created, so only the activity's starts are
        // run.
        shadowOf(app).clearStartedServices()
        // A URL that a test has already saved is kept.
        if (!prefs.contains("server_url")) prefs.edit().putString("server_url", "").commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.idle()
        return views(activity)
    }

    private fun views(activity: MainActivity) =
        ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    private fun clipboard() =
        app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun mainScreenShowsTheGatewayAndKeepsTheKey() {
        val screen = open()
        // MainActivity created this key and saved it.
        val key = prefs.getString("api_key", null)!!
        assertEquals(key, screen.tvApiKey.text.toString())
        assertEquals("Server Running", screen.tvStatus.text.toString())
        assertEquals("Port: 8080  •  http://${screen.tvIpAddress.text}:8080", screen.tvPort.text.toString())
        assertEquals("", screen.etSchoolUrl.text.toString())
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.SEND_SMS))
        // Stopping and reopening must show the same key, so the key is made once and then kept.
        host.stop()
        assertEquals(key, open().tvApiKey.text.toString())
    }

    @Test
    fun legacyHostIsRewrittenAndSaved() {
        // MainActivity rewrites this host when it opens and saves the result. Both the screen and
        // the saved value are checked.
        prefs.edit().putString("server_url", "https://Legacy-School.example/sms").commit()
        val screen = views(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("https://school.example/sms", screen.etSchoolUrl.text.toString())
        assertEquals("https://school.example/sms", prefs.getString("server_url", null))
    }

    @Test
    fun copyApiKeyButton() {
        val screen = open()
        screen.btnCopyApiKey.performClick()
        assertEquals(screen.tvApiKey.text.toString(), clipboard())
        assertEquals("API Key copied!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyIpButton() {
        val screen = open()
        screen.btnCopyIp.performClick()
        assertEquals(screen.tvIpAddress.text.toString(), clipboard())
        assertEquals("IP Address copied!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toggleStopsAndStartsTheServer() {
        val screen = open()
        val button = screen.btnToggleServer
        assertEquals("STOP SERVER", button.text.toString())

        button.performClick()
        host.idle()
        assertEquals("Server Stopped", screen.tvStatus.text.toString())
        assertEquals("START SERVER", button.text.toString())
        assertEquals(app.getColor(android.R.color.holo_green_dark), (button.background as ColorDrawable).color)
        assertEquals("Server stopped", ShadowToast.getTextOfLatestToast())

        // Stopping saves auto_start false, so boot actions no longer start the service.
        assertFalse(prefs.getBoolean("auto_start", true))
        button.performClick()
        host.idle()
        assertEquals("Server Running", screen.tvStatus.text.toString())
        assertEquals("STOP SERVER", button.text.toString())
        assertEquals(app.getColor(android.R.color.holo_red_dark), (button.background as ColorDrawable).color)
        assertEquals("Server started on port 8080", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("auto_start", false))
    }

    @Test
    fun failedStartShowsTheServiceError() {
        val screen = open()
        val button = screen.btnToggleServer
        // The first click stops the running server, which frees port 8080.
        button.performClick()
        host.idle()
        // While this socket holds 8080, the restart fails to bind. Closing it afterwards lets
        // later tests bind.
        ServerSocket(8080).use {
            button.performClick()
            host.idle()
        }
        // The service records the failure here, and the screen shows the same text.
        val error = SmsForegroundService.lastError!!
        assertEquals(error, screen.tvStatus.text.toString())
        assertEquals("START SERVER", button.text.toString())
        assertEquals("Failed to start server: $error", ShadowToast.getTextOfLatestToast())
    }
}
