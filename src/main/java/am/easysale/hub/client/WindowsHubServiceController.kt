/*
 * Reports on a named Windows service and starts it through the JNA service manager bindings. Both
 * public calls go through openService, asking only for the access rights they need. openService
 * turns a missing service into null, which callers report as not installed, and lets other Win32
 * errors propagate. On other systems, query reports not installed, while ensureRunning throws.
 */
package am.easysale.hub.client

import com.sun.jna.platform.win32.W32Service
import com.sun.jna.platform.win32.W32ServiceManager
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.Winsvc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WindowsHubServiceController(
    private val serviceName: String = "EasySaleHubService",
) {
    suspend fun query(): WindowsServiceState = withContext(Dispatchers.IO) {
        if (!isWindows()) {
            return@withContext WindowsServiceState(
                installed = false,
                running = false,
            )
        }
        openService(Winsvc.SERVICE_QUERY_STATUS) { service ->
            val status = service.queryStatus()
            // Only SERVICE_RUNNING counts as running; pending or stopped states give false.
            val running = status.dwCurrentState == Winsvc.SERVICE_RUNNING
            WindowsServiceState(
                installed = true,
                running = running,
                processId = status.dwProcessId.toLong().takeIf { it > 0 },
            )
        } ?: WindowsServiceState(
            installed = false,
            running = false,
        )
    }

    suspend fun ensureRunning(): WindowsServiceState = withContext(Dispatchers.IO) {
        // Unlike query, calling this off Windows throws IllegalArgumentException.
        require(isWindows()) { "Windows Service controller can run only on Windows" }
        openService(Winsvc.SERVICE_START or Winsvc.SERVICE_QUERY_STATUS) { service ->
            service.startService()
            // The status is read right after the start request, so a service still starting
            // reports running = false.
            val status = service.queryStatus()
            val running = status.dwCurrentState == Winsvc.SERVICE_RUNNING
            WindowsServiceState(
                installed = true,
                running = running,
                processId = status.dwProcessId.toLong().takeIf { it > 0 },
            )
        } ?: WindowsServiceState(
            installed = false,
            running = false,
        )
    }

    private fun <T> openService(
        desiredAccess: Int,
        block: (W32Service) -> T,
    ): T? =
        W32ServiceManager(null, null, Winsvc.SC_MANAGER_CONNECT).use { manager ->
            val service = try {
                manager.openService(serviceName, desiredAccess)
            } catch (failure: Win32Exception) {
                // Only a missing service maps to null. The return leaves the use block, so the
                // manager is still closed.
                if (failure.errorCode == WinError.ERROR_SERVICE_DOES_NOT_EXIST) {
                    return null
                }
                throw failure
            }
            // The service handle is closed after block runs, before the manager is closed.
            service.use(block)
        }
}

/**
 * A missing os.name property gives an empty string, so this returns false.
 */
private fun isWindows(): Boolean =
    System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)
