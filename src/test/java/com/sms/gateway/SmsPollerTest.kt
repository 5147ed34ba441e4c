package com.sms.gateway

import com.google.gson.JsonParser
import com.sms.gateway.stubs.PhoneSmsService
import com.sms.gateway.stubs.SchoolWebsite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsPollerTest {
    private val host = ServiceHost()
    /**
     * Port 0 lets the system pick a free port, which listeningPort reports.
     */
    private val website = SchoolWebsite(0, "k").apply { start() }
    private val pending = "http://127.0.0.1:${website.listeningPort}/api/sms/pending"

    @After
    fun tearDown() {
        host.stop()
        website.stop()
    }

    private var key = ""

    private fun startGateway(key: String) {
        this.key = key
        PhoneSmsService.install()
        host.startFromPrefs("http://127.0.0.1:${website.listeningPort}", key)
    }

    private fun log() = JsonParser.parseString(http("GET", "$GATEWAY/log", headers = mapOf("api_key" to key)).body).asJsonArray

    @Test
    fun queuedMessageIsSentThroughTheGateway() {
        // This is queued before the gateway starts, so the first poll, which runs at once, hands
        // it out.
        http("POST", pending, """{"phone":"03001234567","message":"School closed"}""")
        startGateway("k")
        val deadline = System.currentTimeMillis() + 10000
        // The test waits up to 10 s for the poll and the send to reach the log.
        while (log().isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val entry = log().single().asJsonObject
        assertEquals("+923001234567", entry["to"].asString)
        assertEquals("School closed", entry["message"].asString)
        assertEquals("sent", entry["status"].asString)
    }

    @Test
    fun pollRefusedForAWrongKeySendsNothing() {
        http("POST", pending, """{"phone":"3001","message":"a"}""")
        startGateway("wrong")
        // One second covers the first poll. The next one comes 30 s later.
        Thread.sleep(1000)
        assertEquals(0, log().size())
        // The refused poll left the message queued. This read empties the queue.
        assertEquals(1, JsonParser.parseString(http("GET", pending, headers = mapOf("api_key" to "k")).body).asJsonArray.size())
    }
}
