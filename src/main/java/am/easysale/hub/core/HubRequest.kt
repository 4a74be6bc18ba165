package am.easysale.hub.core

/**
 * A command as it crosses the wire; the hub answers under the same [requestId].
 */
data class HubRequest(
    val requestId: String,
    val command: HubCommand,
)
