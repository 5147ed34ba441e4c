package com.sms.gateway

import android.telephony.SmsManager
import com.google.gson.JsonParser
import com.sms.gateway.stubs.PhoneSmsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsHttpServerTest {
    private val host = ServiceHost()
    /**
     * This must match the key that startFromPrefs saves below.
     */
    private val key = mapOf("api_key" to "k")

    @Before
    fun startGateway() {
        PhoneSmsService.install()
        host.startFromPrefs("", "k")
    }

    @After
    fun tearDown() = host.stop()

    /**
     * The values are pasted into the JSON as written, so they must hold no quote or backslash.
     */
    private fun send(phone: String, message: String, headers: Map<String, String> = key, query: String = "") =
        http("POST", "$GATEWAY/send$query", """{"phone":"$phone","message":"$message"}""", headers)

    private fun sms() = shadowOf(host.service!!.getSystemService(SmsManager::class.java))

    @Test
    fun statusCountsSentMessages() {
        send("3001234567", "Hi")
        val status = http("GET", "$GATEWAY/status")
        assertEquals(200, status.code)
        val json = JsonParser.parseString(status.body).asJsonObject
        assertEquals("running", json["status"].asString)
        assertEquals(1, json["sms_sent"].asInt)
        assertEquals(0, json["sms_failed"].asInt)
    }

    @Test
    fun sendNormalisesThePhoneAndSplitsLongMessages() {
        // After trimming, a leading 0 becomes +92: " 03001234567 " gives "+923001234567".
        val answer = send(" 03001234567 ", "Hello")
        assertEquals(200, answer.code)
        assertEquals("+923001234567", JsonParser.parseString(answer.body).asJsonObject["phone"].asString)
        assertEquals("+923001234567", sms().lastSentTextMessageParams.destinationAddress)
        assertEquals("Hello", sms().lastSentTextMessageParams.text)

        // "923001234567" only gains a "+". 200 characters is more than the 160 of one GSM 7-bit
        // part, so the text goes multipart.
        send("923001234567", "x".repeat(200))
        val parts = sms().lastSentMultipartTextMessageParams
        assertEquals("+923001234567", parts.destinationAddress)
        assertEquals("x".repeat(200), parts.parts.joinToString(""))
        assertTrue(parts.parts.size > 1)
    }

    @Test
    fun logListsTheLastHundredSends() {
        // 0..100 makes 101 sends. The log keeps the last 100, so m0 is dropped, entry 0 is m1 and
        // entry 99 is m100.
        for (i in 0..100) send("3001234567", "m$i")
        val log = JsonParser.parseString(http("GET", "$GATEWAY/log", headers = key).body).asJsonArray
        assertEquals(100, log.size())
        assertEquals("m1", log[0].asJsonObject["message"].asString)
        // A number with no leading 0 or 92 only gains a "+": "3001234567" gives "+3001234567".
        assertEquals("+3001234567", log[99].asJsonObject["to"].asString)
        assertEquals("sent", log[99].asJsonObject["status"].asString)
    }

    @Test
    fun corsOnEveryAnswerAndUnknownPathIs404() {
        // A preflight without a key still gets 200.
        val options = http("OPTIONS", "$GATEWAY/send")
        assertEquals(200, options.code)
        assertEquals("*", options.corsOrigin)
        val missing = http("GET", "$GATEWAY/nowhere")
        assertEquals(404, missing.code)
        assertEquals("*", missing.corsOrigin)
        assertEquals("Endpoint not found", JsonParser.parseString(missing.body).asJsonObject["error"].asString)
    }

    @Test
    fun sendAndLogTakeTheKeyFromAnyOfItsThreePlacesElse403() {
        // The raw key is accepted in Authorization, as an api_key query parameter, or as an
        // api_key header.
        assertEquals(200, send("3001", "a", mapOf("Authorization" to "k")).code)
        assertEquals(200, send("3001", "a", emptyMap(), "?api_key=k").code)
        assertEquals(403, send("3001", "a", mapOf("api_key" to "wrong")).code)
        assertEquals(403, send("3001", "a", emptyMap()).code)
        // /log needs the key, unlike /status above.
        assertEquals(403, http("GET", "$GATEWAY/log").code)
    }

    @Test
    fun badRequestsAre400() {
        assertEquals(400, http("POST", "$GATEWAY/send", "", key).code)
        assertEquals(400, http("POST", "$GATEWAY/send", "{not json", key).code)
        assertEquals(400, send(" ", "a").code)
        assertEquals(400, send("3001", " ").code)
        // None of the refused requests reached the log.
        assertEquals(0, JsonParser.parseString(http("GET", "$GATEWAY/log", headers = key).body).asJsonArray.size())
    }
}
