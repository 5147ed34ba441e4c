package com.sms.gateway

import android.view.ViewGroup
import com.sms.gateway.databinding.ActivityMainBinding
import com.sms.gateway.stubs.PhoneSmsService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric, which stands in for the phone (see the README): not part of
 * the test run. -Dseconds=N keeps it serving for N seconds; -Durl=U saves U as the school URL
 * before MainActivity opens, as if it had been typed there before.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        // Without this, SmsManager finds no isms service and sends fail.
        PhoneSmsService.install()
        System.getProperty("url")?.let {
            RuntimeEnvironment.getApplication().getSharedPreferences(SmsForegroundService.PREFS_NAME, 0)
                .edit().putString(SmsForegroundService.KEY_SERVER_URL, it).apply()
        }
        // This is made before the activity so that idle() runs the service starts the activity
        // records.
        val host = ServiceHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.idle()
        // The first child of the content view is the root of the inflated layout.
        val screen = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        println("Status:  ${screen.tvStatus.text}")
        println("Address: ${screen.tvIpAddress.text}")
        println(screen.tvPort.text)
        println("API key: ${screen.tvApiKey.text}")
        println("School:  ${screen.etSchoolUrl.text}")

        // Robolectric's clock moves only with the looper, so the wait is counted in real sleeps.
        repeat((System.getProperty("seconds") ?: "60").toInt() * 10) {
            host.idle(100)
            Thread.sleep(100)
        }
        host.stop()
    }
}
