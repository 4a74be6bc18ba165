/*
 * Moves length-prefixed byte frames over streams: writeFrame puts the size and then the bytes and
 * flushes, and readFrame reads the size, rejects a negative one and then reads exactly that many
 * bytes.
 */
package am.easysale.hub.core

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * A frame is a 4-byte big-endian length followed by that many bytes.
 */
object HubFrameIo {
    fun writeFrame(output: OutputStream, frame: ByteArray) {
        output.write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(frame.size).array())
        output.write(frame)
        // The peer waits for the whole frame, so nothing may stay buffered.
        output.flush()
    }

    /**
     * Reads again until the frame is whole, since a stream may hand out fewer bytes a read than
     * were asked for.
     */
    fun readFrame(input: InputStream): ByteArray {
        // For example, a 10-byte frame starts with the bytes 00 00 00 0A.
        val length = ByteBuffer.wrap(readExactly(input, Int.SIZE_BYTES)).int
        if (length < 0) throw IOException("Negative frame length $length")
        return readExactly(input, length)
    }

    private fun readExactly(input: InputStream, length: Int): ByteArray {
        // readNBytes grows its buffer as bytes arrive, so a bogus length does not allocate it all.
        val bytes = input.readNBytes(length)
        // readNBytes returns fewer bytes than asked only at end of stream, so a short array means
        // the frame was cut.
        if (bytes.size < length) throw EOFException("Stream ended inside a frame")
        return bytes
    }
}
