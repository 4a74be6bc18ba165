package am.easysale.hub.core

/**
 * What the hub answered; when [success] is false, [payload] carries the hub's error message.
 */
data class HubResult(
    val success: Boolean,
    val payload: String = "",
)
