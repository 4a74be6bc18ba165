/*
 * Tests HubFrameIo with in-memory streams: a large random frame is read back through a stream that
 * yields at most 3 bytes a read, and streams cut inside the length or the body must fail.
 */
package am.easysale.hub.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FilterInputStream
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith

class HubFrameIoTest {
    /** Hands out at most 3 bytes a read, as a socket or pipe may. */
    private class TrickleInputStream(bytes: ByteArray) : FilterInputStream(ByteArrayInputStream(bytes)) {
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, minOf(length, 3))
    }

    @Test
    fun `a frame over 64 KiB comes back whole through short reads`() {
        // 70,000 bytes is above 64 KiB (65,536), and seed 7 gives the same bytes on every run.
        val frame = Random(7).nextBytes(70_000)
        val output = ByteArrayOutputStream()
        HubFrameIo.writeFrame(output, frame)
        assertContentEquals(frame, HubFrameIo.readFrame(TrickleInputStream(output.toByteArray())))
    }

    @Test
    fun `a stream cut inside a frame throws EOFException`() {
        val output = ByteArrayOutputStream()
        HubFrameIo.writeFrame(output, ByteArray(10))
        // 8 bytes keep the 4-byte length and 4 of the 10 body bytes; 2 bytes cut inside the length
        // itself.
        val cut = output.toByteArray().copyOf(8)
        assertFailsWith<EOFException> { HubFrameIo.readFrame(ByteArrayInputStream(cut)) }
        assertFailsWith<EOFException> { HubFrameIo.readFrame(ByteArrayInputStream(cut.copyOf(2))) }
    }
}
