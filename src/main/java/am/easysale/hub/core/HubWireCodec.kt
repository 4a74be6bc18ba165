/*
 * Turns HubRequest and HubResponse into byte bodies and back. Each encoder writes fields through a
 * DataOutputStream into a byte buffer, and the matching decoder reads them back in the same order,
 * so an encoder and its decoder must keep the same field order. A body is therefore a run of
 * length-prefixed UTF-8 frames, with the response's success flag as one byte between them.
 */
package am.easysale.hub.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Writes each field in order; a string goes as a frame of its UTF-8 bytes, so its length is not
 * limited to 64 KiB as with DataOutputStream.writeUTF.
 */
object HubWireCodec {
    fun encodeRequest(request: HubRequest): ByteArray = encode { output ->
        output.writeText(request.requestId)
        output.writeText(request.command.name)
        output.writeText(request.command.payload)
    }

    fun decodeRequest(body: ByteArray): HubRequest = decode(body) { input ->
        HubRequest(
            requestId = input.readText(),
            command = HubCommand(
                name = input.readText(),
                payload = input.readText(),
            ),
        )
    }

    fun encodeResponse(response: HubResponse): ByteArray = encode { output ->
        output.writeText(response.requestId)
        // writeBoolean writes a single byte, 1 for true and 0 for false.
        output.writeBoolean(response.result.success)
        output.writeText(response.result.payload)
    }

    fun decodeResponse(body: ByteArray): HubResponse = decode(body) { input ->
        HubResponse(
            requestId = input.readText(),
            result = HubResult(
                success = input.readBoolean(),
                payload = input.readText(),
            ),
        )
    }

    private fun encode(write: (DataOutputStream) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use(write)
        return bytes.toByteArray()
    }

    private fun <T> decode(body: ByteArray, read: (DataInputStream) -> T): T =
        DataInputStream(ByteArrayInputStream(body)).use(read)

    private fun DataOutputStream.writeText(text: String) =
        HubFrameIo.writeFrame(this, text.toByteArray(Charsets.UTF_8))

    /**
     * A body that ends early makes readFrame throw EOFException, so decoding fails instead of
     * giving a partial object.
     */
    private fun DataInputStream.readText(): String =
        HubFrameIo.readFrame(this).toString(Charsets.UTF_8)
}
