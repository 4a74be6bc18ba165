/*
 * Round-trips a request and a response through HubWireCodec, with non-ASCII text and a payload
 * over 64 KiB, and checks that a truncated body fails.
 */
package am.easysale.hub.core

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class HubWireCodecTest {
    @Test
    fun `a request and a response come back equal`() {
        val request = HubRequest(requestId = "id-1", command = HubCommand(name = "печать", payload = "Σ=1200 ֏"))
        assertEquals(request, HubWireCodec.decodeRequest(HubWireCodec.encodeRequest(request)))
        val response = HubResponse(requestId = "id-1", result = HubResult(success = false, payload = "x".repeat(70_000) + "ä"))
        assertEquals(response, HubWireCodec.decodeResponse(HubWireCodec.encodeResponse(response)))
    }

    @Test
    fun `a body cut short fails to decode`() {
        val body = HubWireCodec.encodeResponse(HubResponse(requestId = "id-1", result = HubResult(success = true, payload = "done")))
        // Dropping the last byte cuts the final payload frame, so readFrame throws EOFException,
        // which is an IOException.
        assertFailsWith<IOException> { HubWireCodec.decodeResponse(body.copyOf(body.size - 1)) }
    }
}
