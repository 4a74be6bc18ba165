/*
 * Holds a Windows service's installed and running flags and an optional process id.
 */
package am.easysale.hub.client

data class WindowsServiceState(
    val installed: Boolean,
    val running: Boolean,
    val processId: Long? = null,
)
