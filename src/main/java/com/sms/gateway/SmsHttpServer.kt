/*
 * Runs an HTTP server on all network interfaces that takes JSON requests to send SMS through the
 * device's SmsManager, and reports status and a log of recent sends. serve routes each request by
 * URI and method to one handler, and every reply passes through cors before it is returned,
 * including errors and OPTIONS preflights. The /send and /log handlers compare a header or the
 * api_key query parameter with expectedApiKey, which is volatile so it can be swapped while
 * NanoHTTPD threads serve requests. Sends are recorded in an in-memory list guarded by locking on
 * it, and the shared SimpleDateFormat is locked too because it is not thread-safe.
 */
package com.sms.gateway

import android.content.Context
import android.os.Build
import android.telephony.SmsManager

import com.google.gson.Gson
import com.google.gson.JsonObject

import fi.iki.elonen.NanoHTTPD

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SmsHttpServer(
    port: Int,
    @Volatile var expectedApiKey: String,
    private val context: Context
) : NanoHTTPD("0.0.0.0", port) {

    private val gson = Gson()
    /**
     * Holds at most 500 entries, oldest first. Every read and write synchronizes on the list
     * itself.
     */
    private val smsLog = mutableListOf<SmsLogEntry>()
    /**
     * Shared by all request threads, so each format call is wrapped in synchronized(dateFormat).
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * status is either "sent" or "failed", and errorMessage is null when the send succeeded.
     */
    data class SmsLogEntry(
        val to: String,
        val message: String,
        val timestamp: String,
        val status: String,
        val errorMessage: String? = null
    )

    /**
     * Both fields are nullable because Gson leaves a field null when its key is missing from the
     * JSON.
     */
    data class SmsRequest(
        val phone: String?,
        val message: String?
    )

    override fun serve(session: IHTTPSession): Response {
        // CORS headers for all responses
        if (session.method == Method.OPTIONS) {
            // Browser preflight requests get an empty 200 and skip routing and the key check
            // entirely.
            return cors(newFixedLengthResponse(Response.Status.OK, "text/plain", ""))
        }

        // Any path or method that matches no branch falls to a JSON 404, for example GET /send.
        val response = when {
            (session.uri == "/" || session.uri == "/status" || session.uri == "/test") &&
                    session.method == Method.GET -> handleStatus()

            session.uri == "/send" && session.method == Method.POST -> handleSend(session)

            session.uri == "/log" && session.method == Method.GET -> handleLog(session)

            else -> errorResponse("Endpoint not found", Response.Status.NOT_FOUND)
        }
        return cors(response)
    }

    // ──────────────────────────────────────────────────────────────
    // GET / /status / /test  →  Status check
    // ──────────────────────────────────────────────────────────────
    private fun handleStatus(): Response {
        val status = JsonObject().apply {
            addProperty("status", "running")
            addProperty("success", true)
            addProperty("port", listeningPort)
            addProperty("timestamp", synchronized(dateFormat) { dateFormat.format(Date()) })
            // Each count takes the lock separately, so the sent and failed totals can come from
            // different moments if a send lands in between.
            addProperty("sms_sent", synchronized(smsLog) { smsLog.count { it.status == "sent" } })
            addProperty("sms_failed", synchronized(smsLog) { smsLog.count { it.status == "failed" } })
            addProperty("message", "SMS Gateway is working!")
            addProperty("server", "NanoHTTPD")
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(status))
    }

    // ──────────────────────────────────────────────────────────────
    // POST /send     → Send SMS
    // ──────────────────────────────────────────────────────────────
    private fun handleSend(session: IHTTPSession): Response {
        // Authenticate using the Authorization or api_key header
        val authHeader = session.headers["authorization"]
            ?: session.headers["api_key"]

        // The header value must equal the key exactly, with no scheme prefix stripped. The query
        // parameter is tried only after the header fails.
        if (authHeader != expectedApiKey) {
            // Also check query param
            val queryKey = session.parms["api_key"]
            if (queryKey != expectedApiKey) {
                return errorResponse("Unauthorized - Invalid API Key", Response.Status.FORBIDDEN)
            }
        }

        // Read POST body
        val bodyMap = HashMap<String, String>()
        try {
            // For a POST, NanoHTTPD stores the raw body in the map instead of parsing it as form
            // fields.
            session.parseBody(bodyMap)
        } catch (e: Exception) {
            return errorResponse("Failed to parse request body", Response.Status.BAD_REQUEST)
        }

        // A missing body becomes the empty string so that it is rejected by the check below.
        val postData = bodyMap["postData"] ?: bodyMap["HTTPPOSTBODY"] ?: ""

        if (postData.isEmpty()) {
            return errorResponse("Empty request body", Response.Status.BAD_REQUEST)
        }

        val smsRequest: SmsRequest = try {
            // Unknown JSON keys are ignored, so a body such as {"to":"..."} parses but leaves
            // phone null.
            gson.fromJson(postData, SmsRequest::class.java)
        } catch (e: Exception) {
            return errorResponse("Invalid JSON format", Response.Status.BAD_REQUEST)
        }

        if (smsRequest.phone.isNullOrBlank()) {
            return errorResponse("Phone number is required", Response.Status.BAD_REQUEST)
        }
        if (smsRequest.message.isNullOrBlank()) {
            return errorResponse("Message is required", Response.Status.BAD_REQUEST)
        }

        // Normalize phone
        val normalizedPhone = normalizePhone(smsRequest.phone)

        // Send SMS
        val result = sendSms(normalizedPhone, smsRequest.message)

        // Log
        val entry = SmsLogEntry(
            to = normalizedPhone,
            message = smsRequest.message,
            timestamp = synchronized(dateFormat) { dateFormat.format(Date()) },
            status = if (result.first) "sent" else "failed",
            errorMessage = result.second
        )
        // Adding and trimming share one lock, so the list never exceeds 500. The 501st entry
        // evicts the first.
        synchronized(smsLog) {
            smsLog.add(entry)
            if (smsLog.size > 500) smsLog.removeAt(0)
        }

        val responseJson = JsonObject().apply {
            addProperty("success", result.first)
            addProperty("phone", normalizedPhone)
            if (result.second != null) addProperty("error", result.second)
            addProperty("timestamp", entry.timestamp)
        }

        // A failed send still returns JSON, with status 500 and the error text from sendSms.
        val statusCode = if (result.first) Response.Status.OK else Response.Status.INTERNAL_ERROR
        return newFixedLengthResponse(statusCode, "application/json", gson.toJson(responseJson))
    }

    // ──────────────────────────────────────────────────────────────
    // GET /log       →  SMS log (phone numbers and messages, so it takes the same key as /send)
    // ──────────────────────────────────────────────────────────────
    private fun handleLog(session: IHTTPSession): Response {
        val authHeader = session.headers["authorization"] ?: session.headers["api_key"]
        // Requires the same key rule as handleSend, written as one condition.
        if (authHeader != expectedApiKey && session.parms["api_key"] != expectedApiKey) {
            return errorResponse("Unauthorized - Invalid API Key", Response.Status.FORBIDDEN)
        }
        val logList = synchronized(smsLog) {
            // The copy is made under the lock, so serialization runs on a snapshot and concurrent
            // sends cannot change it.
            smsLog.toList().takeLast(100)
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(logList))
    }

    // ──────────────────────────────────────────────────────────────
    // SMS Sending Logic
    // ──────────────────────────────────────────────────────────────
    private fun sendSms(phone: String, message: String): Pair<Boolean, String?> {
        return try {
            // On API 31 and above the per-context service is preferred, with the default manager
            // as fallback.
            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }

            // Splits the text at the carrier segment limit. More than one part needs the multipart
            // call to arrive as one message.
            val parts = smsManager.divideMessage(message)
            if (parts != null && parts.size > 1) {
                smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(phone, null, message, null, null)
            }
            // The null sent and delivery intents mean success here only says the hand-off threw
            // nothing, not that the message arrived.
            Pair(true, null)
        } catch (e: SecurityException) {
            Pair(false, "SMS permission denied: ${e.message}")
        } catch (e: Exception) {
            Pair(false, "Failed to send SMS: ${e.message}")
        }
    }

    /**
     * "03001234567" becomes "+923001234567", "441234" becomes "+441234", and " +1555 " becomes
     * "+1555". Only the leading character is examined, and inner spaces or dashes are kept.
     */
    private fun normalizePhone(phone: String): String {
        var p = phone.trim()
        if (p.startsWith("0")) {
            p = "+92" + p.substring(1)  // Pakistan default
        }
        if (!p.startsWith("+")) {
            p = "+$p"
        }
        return p
    }

    // ──────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────
    private fun errorResponse(message: String, status: Response.Status): Response {
        // Every error body has the same shape, {"success":false,"error":message}.
        val json = JsonObject().apply {
            addProperty("success", false)
            addProperty("error", message)
        }
        return newFixedLengthResponse(status, "application/json", gson.toJson(json))
    }

    private fun cors(response: Response): Response {
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        // Lists api_key and Authorization so that browsers may send the key headers that
        // handleSend and handleLog read.
        response.addHeader("Access-Control-Allow-Headers", "api_key, Authorization, Content-Type")
        return response
    }
}
