/*
 * Sends each hub command over a new Unix domain socket connection and returns the decoded result.
 * The command gets a random request id and is written as one encoded frame. One response frame is
 * then read back, and its id is checked against the request. The blocking socket work runs on the
 * IO dispatcher, and the channel is closed when the call ends.
 */
package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.HubRequest
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWireCodec
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnixSocketHubClient(socketPath: Path) : HubClient {
    /**
     * The path is resolved once, at construction, so a relative path depends on the working
     * directory at that moment.
     */
    private val socketPath = socketPath.toAbsolutePath().normalize()

    override suspend fun execute(command: HubCommand): HubResult =
        withContext(Dispatchers.IO) {
            val request = HubRequest(
                requestId = UUID.randomUUID().toString(),
                command = command,
            )
            SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
                channel.connect(UnixDomainSocketAddress.of(socketPath))
                val output = Channels.newOutputStream(channel)
                HubFrameIo.writeFrame(output, HubWireCodec.encodeRequest(request))
                val input = Channels.newInputStream(channel)
                val response = HubWireCodec.decodeResponse(HubFrameIo.readFrame(input))
                // The response must echo this call's fresh id. On a mismatch this throws
                // IllegalArgumentException rather than returning another request's result.
                require(response.requestId == request.requestId) {
                    "Hub response request id does not match request"
                }
                response.result
            }
        }
}
