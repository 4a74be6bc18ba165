/*
 * Checks how WindowsNamedPipeHubClient behaves off Windows, its constructor check on the wait
 * timeout, and the retry decision of shouldRetryPipeOpen, which is called here with plain error
 * codes and times.
 */
package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import com.sun.jna.platform.win32.WinError
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** These machines are not Windows, so the client must keep its off-Windows answers. */
class WindowsNamedPipeHubClientTest {
    private val client = WindowsNamedPipeHubClient()

    @Test
    fun `off Windows the client refuses to execute and finds no server`() {
        assertFailsWith<IllegalArgumentException> { runBlocking { client.execute(HubCommand(name = "status")) } }
        assertFalse(client.isConnectionAvailable())
        assertFalse(client.isServicePresent())
        assertNull(client.serverProcessId())
    }

    @Test
    fun `a negative wait timeout is refused`() {
        assertFailsWith<IllegalArgumentException> { WindowsNamedPipeHubClient(waitTimeoutMillis = -1) }
    }

    @Test
    fun `only file-not-found and pipe-busy are retried, and only before the deadline`() {
        assertTrue(shouldRetryPipeOpen(error = WinError.ERROR_FILE_NOT_FOUND, deadlineMillis = 100, nowMillis = 99))
        assertTrue(shouldRetryPipeOpen(error = WinError.ERROR_PIPE_BUSY, deadlineMillis = 100, nowMillis = 99))
        // ERROR_ACCESS_DENIED stands for any other error: the answer is false even with time left.
        assertFalse(shouldRetryPipeOpen(error = WinError.ERROR_ACCESS_DENIED, deadlineMillis = 100, nowMillis = 99))
        // With nowMillis equal to deadlineMillis the answer is false, so a retryable error at the
        // deadline is not retried.
        assertFalse(shouldRetryPipeOpen(error = WinError.ERROR_PIPE_BUSY, deadlineMillis = 100, nowMillis = 100))
    }
}
