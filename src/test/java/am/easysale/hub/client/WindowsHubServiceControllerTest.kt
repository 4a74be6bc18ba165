/*
 * Checks WindowsHubServiceController on a machine that is not Windows: query reports a service
 * that is not installed, not running and has no process id, and ensureRunning throws
 * IllegalArgumentException.
 */
package am.easysale.hub.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** These machines are not Windows, so the controller must keep its off-Windows answers. */
class WindowsHubServiceControllerTest {
    private val controller = WindowsHubServiceController()

    @Test
    fun `off Windows the service is reported not installed`() {
        assertEquals(
            WindowsServiceState(installed = false, running = false, processId = null),
            runBlocking { controller.query() },
        )
    }

    @Test
    fun `off Windows ensureRunning is refused`() {
        // ensureRunning is suspending, so it is driven through runBlocking.
        assertFailsWith<IllegalArgumentException> { runBlocking { controller.ensureRunning() } }
    }
}
