package com.sms.gateway

import java.net.HttpURLConnection
import java.net.URL

/** One answer of an HTTP call: status code, body, and the CORS origin header. */
class Answer(val code: Int, val body: String, val corsOrigin: String?)

/** Each call opens a fresh connection, since NanoHTTPD leaves a refused POST's body unread. */
fun http(method: String, url: String, body: String? = null, headers: Map<String, String> = emptyMap()): Answer {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    /**
     * Stops the socket from being reused, so no earlier unread body is read as this answer.
     */
    conn.setRequestProperty("Connection", "close")
    headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    /**
     * For 4xx and 5xx codes, inputStream throws, so the body is read from errorStream. That stream
     * may be null, which gives "".
     */
    val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
    val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
    return Answer(conn.responseCode, text, conn.getHeaderField("Access-Control-Allow-Origin")).also { conn.disconnect() }
}

const val GATEWAY = "http://127.0.0.1:8080"
