/*
 * Command-line entry that wraps its arguments in a HubCommand, runs it through UnixSocketHubClient
 * inside runBlocking and prints the HubResult.
 */
package am.easysale.hub.example

import am.easysale.hub.client.UnixSocketHubClient
import am.easysale.hub.core.HubCommand
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Sends one command to the hub and prints its result. Arguments: socket path, command name,
 * payload (optional).
 */
fun main(args: Array<String>) {
    val (socketPath, name) = args
    // With no third argument the payload is empty.
    val command = HubCommand(name = name, payload = args.getOrElse(2) { "" })
    val result = runBlocking { UnixSocketHubClient(Path.of(socketPath)).execute(command) }
    println(result)
}
