package com.sms.gateway

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Polls the school website for queued messages and hands each one to the gateway's own POST /send,
 * so normalising, sending, logging and counting stay in SmsHttpServer.
 *
 * The website answers GET {serverUrl}/api/sms/pending, with the phone's key in the api_key header,
 * with a JSON array of {"phone": …, "message": …}, each queued message handed out once.
 */
class SmsPoller(
    context: Context,
    private val apiKey: String,
    private val serverUrl: String
) {

    companion object {
        private const val POLL_INTERVAL_SECONDS = 30L
        private const val TIMEOUT_MS = 10000
    }

    private val executor = Executors.newSingleThreadScheduledExecutor()

    /** Polls at once, then POLL_INTERVAL_SECONDS after each poll ends, on the poller's own thread. */
    fun start() {
        // With a fixed delay and a single thread, polls never overlap, even when a slow poll takes
        // up to 10 s per connect and 10 s per read on each request.
        executor.scheduleWithFixedDelay({ poll() }, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    fun stop() {
        // This interrupts a poll in progress. After it, start() is rejected by the shut-down
        // executor, so a stopped poller is not started again.
        executor.shutdownNow()
    }

    /** A poll that fails (website unreachable, an error answer, a body that is no array) is skipped. */
    private fun poll() {
        val pending: JsonArray = try {
            val conn = open("${serverUrl.trimEnd('/')}/api/sms/pending")
            try {
                // Any non-200 answer, such as 403 for a wrong key, skips this poll. The finally
                // block still disconnects.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return
                // A body that is a JSON object rather than an array throws here, and the catch
                // below skips the poll.
                JsonParser.parseString(conn.inputStream.bufferedReader().readText()).asJsonArray
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            return
        }

        for (sms in pending) {
            // The gateway logs a failed send itself, so one failure does not stop the others.
            try {
                val conn = open("http://127.0.0.1:${SmsForegroundService.SERVER_PORT}/send")
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // Each element is re-serialised as it came, with every field the website gave, not
                // only phone and message.
                conn.outputStream.use { it.write(sms.toString().toByteArray()) }
                // Reading the code completes the POST and waits for the gateway's answer before
                // the next message is sent.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    /**
     * The same apiKey goes to the website and to the gateway's /send, so both must accept the
     * phone's one key.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("api_key", apiKey)
        }
}
