// Stand-in for the school website, an outside server that the app polls for queued messages.
package com.sms.gateway.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD

/**
 * GET /api/sms/pending with the api_key header that it was started with hands each queued message
 * out once, as a JSON array (another key gets 403); POST /api/sms/pending with one
 * {"phone": …, "message": …} object queues it, as the website's own side would.
 * On its own: SchoolWebsite PORT KEY (see the README).
 */
class SchoolWebsite(port: Int, private val apiKey: String) : NanoHTTPD("127.0.0.1", port) {

    private val queue = JsonArray()

    override fun serve(session: IHTTPSession): Response {
        if (session.uri != "/api/sms/pending") return answer(Response.Status.NOT_FOUND, """{"error":"not found"}""")
        return when (session.method) {
            Method.POST -> {
                val body = HashMap<String, String>()
                session.parseBody(body)
                val sms = JsonParser.parseString(body["postData"] ?: "").asJsonObject
                synchronized(queue) { queue.add(sms) }
                answer(Response.Status.OK, sms.toString())
            }
            Method.GET -> {
                if (session.headers["api_key"] != apiKey) return answer(Response.Status.FORBIDDEN, """{"error":"bad key"}""")
                val pending = synchronized(queue) { queue.deepCopy().also { while (!queue.isEmpty) queue.remove(0) } }
                answer(Response.Status.OK, pending.toString())
            }
            else -> answer(Response.Status.METHOD_NOT_ALLOWED, """{"error":"method not allowed"}""")
        }
    }

    private fun answer(status: Response.Status, json: String) = newFixedLengthResponse(status, "application/json", json)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            SchoolWebsite(args[0].toInt(), args[1]).start(SOCKET_READ_TIMEOUT, false)
            println("School website stand-in on http://127.0.0.1:${args[0]} for key ${args[1]}")
            Thread.currentThread().join()
        }
    }
}
