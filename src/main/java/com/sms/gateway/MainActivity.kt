/*
 * Lets the user start and stop the SMS gateway foreground service and shows its state. On create
 * it loads or makes an API key, asks for permissions, fills in the URL field and buttons, then
 * launches the service without a success toast. Settings sit in the "SmsGatewayPrefs" preferences
 * under api_key, server_url and auto_start, which start and stop write before touching the
 * service. Status comes from the service's static isRunning and lastError, read in refreshUi on
 * resume and in delayed callbacks after start or stop.
 */
package com.sms.gateway

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sms.gateway.databinding.ActivityMainBinding
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Empty until loadOrCreateApiKey runs; the copy button and startServer both read it.
     */
    private var apiKey: String = ""

    companion object {
        private const val SMS_PERMISSION_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Order matters: setupUI displays the key and startServer sends it, and startServer reads
        // the URL field that setupUI fills.
        loadOrCreateApiKey()
        requestPermissions()
        setupUI()

        // Only the success toast is suppressed here; a startup error still produces the failure
        // toast.
        startServer(showToast = false)

        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        // Picks up service state or network changes that happened while the activity was in the
        // background.
        refreshUi()
    }

    private fun loadOrCreateApiKey() {
        val prefs = getSharedPreferences("SmsGatewayPrefs", MODE_PRIVATE)
        // A saved key is reused; a fresh random UUID is made only when none is stored, and writing
        // it back makes it persist from the first run.
        apiKey = prefs.getString("api_key", null)
            ?: UUID.randomUUID().toString()
        prefs.edit().putString("api_key", apiKey).apply()
    }

    private fun requestPermissions() {
        val needed = mutableListOf<String>()

        // SEND_SMS is always checked; POST_NOTIFICATIONS is a runtime permission only from API 33
        // on, so it is added only there.
        needed.add(android.Manifest.permission.SEND_SMS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        val missing = needed.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty()) {
            // No dialog appears when everything is already granted; onCreate continues to start
            // the server without waiting for the user's answer.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), SMS_PERMISSION_CODE)
        }
    }

    private fun setupUI() {
        val prefs = getSharedPreferences("SmsGatewayPrefs", MODE_PRIVATE)
        // The elvis covers a null from getString so savedUrl is never null.
        var savedUrl = prefs.getString("server_url", "https://school.example") ?: "https://school.example"

        // Migrate the outdated host to the current one
        if (savedUrl.contains("legacy-school.example", ignoreCase = true)) {
            // Replaces every occurrence, ignoring case, and saves the result so later launches
            // already hold the new host.
            savedUrl = savedUrl.replace("legacy-school.example", "school.example", ignoreCase = true)
            prefs.edit().putString("server_url", savedUrl).apply()
        }

        binding.etSchoolUrl.setText(savedUrl)
        binding.tvApiKey.setText(apiKey)

        binding.btnCopyApiKey.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("API Key", apiKey)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "API Key copied!", Toast.LENGTH_SHORT).show()
        }

        binding.btnCopyIp.setOnClickListener {
            val ip = getLocalIpAddress()
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("IP Address", ip)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "IP Address copied!", Toast.LENGTH_SHORT).show()
        }

        binding.btnToggleServer.setOnClickListener {
            // The button's action follows the service's current isRunning, not the label shown.
            if (SmsForegroundService.isRunning) stopServer() else startServer()
        }
    }

    private fun refreshUi() {
        val ip = getLocalIpAddress()
        binding.tvIpAddress.text = ip

        if (SmsForegroundService.isRunning) {
            binding.btnToggleServer.text = "STOP SERVER"
            binding.btnToggleServer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))

            binding.tvStatus.text = "Server Running"
            binding.tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
            // Port 8080 is fixed here and in the start toast.
            binding.tvPort.text = "Port: 8080  •  http://$ip:8080"
        } else {
            binding.btnToggleServer.text = "START SERVER"
            binding.btnToggleServer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))

            // A recorded lastError replaces the generic stopped text so failures stay visible.
            binding.tvStatus.text = SmsForegroundService.lastError ?: "Server Stopped"
            binding.tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            binding.tvPort.text = ""
        }
    }

    private fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            val candidates = mutableListOf<String>()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (iface.isUp && !iface.isLoopback) {
                    val addrs = iface.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            val ip = addr.hostAddress
                            if (ip != null && (ip.startsWith("192.168.") || ip.startsWith("10.") || (ip.startsWith("172.") && isPrivate172(ip)))) {
                                candidates.add(ip)
                            }
                        }
                    }
                }
            }
            if (candidates.isNotEmpty()) {
                return candidates.find { it.startsWith("192.168.") } ?: candidates.first()
            }
        } catch (e: Exception) {
            // ignore
        }
        return "127.0.0.1"
    }

    private fun isPrivate172(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size < 2) return false
        val second = parts[1].toIntOrNull() ?: return false
        return second in 16..31
    }

    private fun startServer(showToast: Boolean = true) {
        // Trimmed field text is used as is; an empty field is saved and sent unchanged.
        val serverUrl = binding.etSchoolUrl.text.toString().trim()

        // auto_start true is the counterpart of stopServer clearing it, so later starts from
        // preferences resume the server.
        getSharedPreferences("SmsGatewayPrefs", MODE_PRIVATE)
            .edit()
            .putString("server_url", serverUrl)
            .putBoolean("auto_start", true)
            .apply()

        val intent = Intent(this, SmsForegroundService::class.java)
        // Key and URL also travel as extras, alongside the copies in preferences.
        intent.putExtra("api_key", apiKey)
        intent.putExtra("server_url", serverUrl)
        startForegroundService(intent)

        // The service reports its state some time after startForegroundService returns. The 400 ms
        // delay lets isRunning and lastError catch up before the UI and toast read them.
        binding.root.postDelayed({
            refreshUi()
            val err = SmsForegroundService.lastError
            val running = SmsForegroundService.isRunning
            // If the service is neither running nor reporting an error, no toast is shown at all.
            if (running && showToast) {
                Toast.makeText(this, "Server started on port 8080", Toast.LENGTH_SHORT).show()
            } else if (!running && !err.isNullOrBlank()) {
                Toast.makeText(this, "Failed to start server: $err", Toast.LENGTH_LONG).show()
            }
        }, 400)
    }

    private fun stopServer() {
        // auto_start off keeps the keep-alive alarm, a boot or a new process from restarting it.
        getSharedPreferences("SmsGatewayPrefs", MODE_PRIVATE).edit().putBoolean("auto_start", false).apply()
        stopService(Intent(this, SmsForegroundService::class.java))

        // The stopped toast is shown after 250 ms whatever state refreshUi finds.
        binding.root.postDelayed({
            refreshUi()
            Toast.makeText(this, "Server stopped", Toast.LENGTH_SHORT).show()
        }, 250)
    }
}
