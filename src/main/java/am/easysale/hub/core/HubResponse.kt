package am.easysale.hub.core

/**
 * The hub's answer to the request whose id is [requestId].
 */
data class HubResponse(
    val requestId: String,
    val result: HubResult,
)
