/*
 * Runs UnixSocketHubClient over real Unix domain sockets at a path in a new temporary directory,
 * made when the class is instantiated. One test starts the echoing server from
 * am.easysale.hub.stubs on a background thread. The other binds its own server, which answers
 * under a different request id.
 */
package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.HubResponse
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWireCodec
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class UnixSocketHubClientTest {
    private val socketPath = Files.createTempDirectory("hub").resolve("hub.sock")

    @Test
    fun `a command sent to the stand-in hub comes back as its result`() {
        // A daemon thread, since that server loops on accept without end and must not keep the JVM
        // alive.
        thread(isDaemon = true) { am.easysale.hub.stubs.main(arrayOf(socketPath.toString())) }
        val client = UnixSocketHubClient(socketPath)
        val command = HubCommand(name = "print-receipt", payload = "total=1200")
        // The hub starts on another thread: a connection refused before it listens is tried again.
        var result: Result<HubResult>
        var tries = 0
        do {
            if (tries > 0) Thread.sleep(10)
            result = runCatching { runBlocking { client.execute(command) } }
        } while (result.exceptionOrNull() is SocketException && ++tries < 500)
        assertEquals(HubResult(success = true, payload = "print-receipt: total=1200"), result.getOrThrow())
    }

    @Test
    fun `a reply under another request id is refused`() {
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        server.bind(UnixDomainSocketAddress.of(socketPath))
        thread(isDaemon = true) {
            server.accept().use { channel ->
                HubFrameIo.readFrame(Channels.newInputStream(channel))
                val reply = HubResponse(requestId = "another", result = HubResult(success = true))
                HubFrameIo.writeFrame(Channels.newOutputStream(channel), HubWireCodec.encodeResponse(reply))
            }
        }
        server.use {
            assertFailsWith<IllegalArgumentException> {
                runBlocking { UnixSocketHubClient(socketPath).execute(HubCommand(name = "status")) }
            }
        }
    }
}
