/*
 * Contract for sending one hub command and suspending until its result arrives.
 */
package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubResult

interface HubClient {
    suspend fun execute(command: HubCommand): HubResult
}
