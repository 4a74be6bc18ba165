package am.easysale.hub.core

/**
 * An operation the hub is asked to run, by name, with its text argument.
 */
data class HubCommand(
    val name: String,
    val payload: String = "",
)
