package am.easysale.hub.core

/**
 * The Win32 path of the local named pipe with the given id.
 */
fun windowsNamedPipePath(pipeId: String): String = """\\.\pipe\$pipeId"""
