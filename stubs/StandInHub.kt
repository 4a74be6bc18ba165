// A stand-in for the real EasySale hub, which is another program and drives devices: it speaks
// the hub's wire protocol on a Unix domain socket and echoes each command back, so the client can
// be run and tested without the hub.
package am.easysale.hub.stubs

import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.HubResponse
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWireCodec
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path

/**
 * `args[0]` is the socket path. Answers one request a connection until the process is stopped.
 */
fun main(args: Array<String>) {
    val socketPath = Path.of(args[0])
    // A socket file left by an earlier run would make bind fail.
    Files.deleteIfExists(socketPath)
    ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
        server.bind(UnixDomainSocketAddress.of(socketPath))
        println("Stand-in hub listening on $socketPath")
        while (true) {
            server.accept().use { channel ->
                val request = HubWireCodec.decodeRequest(HubFrameIo.readFrame(Channels.newInputStream(channel)))
                val command = request.command
                val result = if (command.name.isBlank()) {
                    HubResult(success = false, payload = "Command name is blank")
                } else {
                    HubResult(success = true, payload = "${command.name}: ${command.payload}")
                }
                val response = HubResponse(requestId = request.requestId, result = result)
                HubFrameIo.writeFrame(Channels.newOutputStream(channel), HubWireCodec.encodeResponse(response))
                println("Answered ${request.requestId} '${command.name}': $result")
            }
        }
    }
}
