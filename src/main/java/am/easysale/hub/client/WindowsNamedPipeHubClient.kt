/*
 * Sends one hub command per connection over a Windows named pipe, using JNA calls into Kernel32.
 * execute waits for and opens the pipe, retrying while the server is absent or busy until a
 * deadline. It then writes one encoded request frame, reads one response frame, checks that the
 * request ids match and closes the handle whether or not the exchange succeeded. The two private
 * stream classes move bytes through ReadFile and WriteFile. The probe methods check pipe
 * availability, service presence or the server process id without sending a request.
 */
package am.easysale.hub.client

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.HubRequest
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWireCodec
import am.easysale.hub.core.windowsNamedPipePath

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Total time openPipe keeps waiting and retrying before it fails, in milliseconds.
 */
private const val DEFAULT_PIPE_WAIT_MILLIS = 5000
/**
 * Largest number of bytes passed to a single ReadFile or WriteFile call.
 */
private const val PIPE_IO_CHUNK_BYTES = 65536

class WindowsNamedPipeHubClient(
    pipeId: String = "easysale-hub-v1",
    private val waitTimeoutMillis: Int = DEFAULT_PIPE_WAIT_MILLIS,
) : HubClient {

    private val pipePath = windowsNamedPipePath(pipeId)

    init {
        // Zero is allowed; openPipe then never retries, because its deadline is already reached
        // when it starts.
        require(waitTimeoutMillis >= 0) { "Named-pipe wait timeout must not be negative" }
    }

    /**
     * The blocking Win32 calls run on the IO dispatcher so they do not hold the caller's thread.
     */
    override suspend fun execute(command: HubCommand): HubResult = withContext(Dispatchers.IO) {
        require(isWindows()) { "Windows named-pipe client can run only on Windows" }
        // A random id per request lets the response check below detect a reply that belongs to a
        // different request.
        val request = HubRequest(requestId = UUID.randomUUID().toString(), command = command)
        val handle = openPipe()
        try {
            val output = WindowsPipeOutputStream(handle)
            HubFrameIo.writeFrame(output, HubWireCodec.encodeRequest(request))

            val input = WindowsPipeInputStream(handle)
            val response = HubWireCodec.decodeResponse(HubFrameIo.readFrame(input))
            // A mismatch throws IllegalArgumentException; the finally block still closes the
            // handle.
            require(response.requestId == request.requestId) {
                "Hub response request id does not match request"
            }
            response.result
        } finally {
            Kernel32.INSTANCE.CloseHandle(handle)
        }
    }

    /**
     * Checks whether the named pipe currently has a server available to accept a client.
     * This does not create a data connection.
     */
    fun isConnectionAvailable(timeoutMillis: Int = 0): Boolean {
        if (!isWindows()) return false
        require(timeoutMillis >= 0) { "Named-pipe availability timeout must not be negative" }
        return Kernel32.INSTANCE.WaitNamedPipe(pipePath, timeoutMillis)
    }

    /**
     * Checks whether a hub service instance exists for the pipe, including when every pipe
     * instance is busy serving another client.
     */
    fun isServicePresent(timeoutMillis: Int = 0): Boolean {
        if (!isWindows()) return false
        require(timeoutMillis >= 0) { "Named-pipe availability timeout must not be negative" }
        if (Kernel32.INSTANCE.WaitNamedPipe(pipePath, timeoutMillis)) return true
        return when (Kernel32.INSTANCE.GetLastError()) {
            // A timeout or busy error means an instance exists but is occupied, so the service
            // counts as present; any other error, such as file not found, counts as absent.
            WinError.ERROR_SEM_TIMEOUT, WinError.ERROR_PIPE_BUSY -> true
            else -> false
        }
    }

    /**
     * Opens a connection to the pipe and returns the process id of the server instance
     * serving it, or null when it cannot be determined.
     */
    fun serverProcessId(timeoutMillis: Int = 0): Long? {
        if (!isWindows()) return null
        require(timeoutMillis >= 0) { "Named-pipe server PID timeout must not be negative" }
        // Any failure to open, including the IOException from openPipe, gives null instead of
        // throwing.
        val handle = runCatching { openPipe(timeoutMillis) }.getOrNull() ?: return null
        return try {
            val pid = WinDef.ULONGByReference()
            if (Kernel32.INSTANCE.GetNamedPipeServerProcessId(handle, pid)) {
                // Keeps only the low 32 bits, so the result lies in 0..4294967295.
                pid.value.toLong() and 0xffff_ffffL
            } else {
                null
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(handle)
        }
    }

    /**
     * Loops until CreateFile returns a handle, and throws IOException on a non-retryable error or
     * once the deadline passes. The open can still report busy after a successful wait, because
     * another client may take the free instance in between.
     */
    private fun openPipe(timeoutMillis: Int = waitTimeoutMillis): WinNT.HANDLE {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val remaining =
                (deadline - System.currentTimeMillis()).coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            if (!Kernel32.INSTANCE.WaitNamedPipe(pipePath, remaining)) {
                val error = Kernel32.INSTANCE.GetLastError()
                if (shouldRetryPipeOpen(error, deadline)) {
                    pauseBeforePipeRetry(deadline)
                    continue
                }
                throw win32IOException("WaitNamedPipe", error)
            }

            // Opens the existing pipe instance for both reading and writing on one handle, with no
            // sharing.
            val handle = Kernel32.INSTANCE.CreateFile(
                pipePath,
                Kernel32.GENERIC_READ or Kernel32.GENERIC_WRITE,
                0,
                null,
                Kernel32.OPEN_EXISTING,
                WinNT.FILE_ATTRIBUTE_NORMAL,
                null,
            )

            if (WinBase.INVALID_HANDLE_VALUE != handle) return handle

            val error = Kernel32.INSTANCE.GetLastError()
            if (!shouldRetryPipeOpen(error, deadline)) throw win32IOException("CreateFile", error)
            pauseBeforePipeRetry(deadline)
        }
    }
}

/**
 * Once the deadline is reached it returns false for every error; nowMillis can be passed in to
 * test the time rule.
 */
internal fun shouldRetryPipeOpen(error: Int, deadlineMillis: Long, nowMillis: Long = System.currentTimeMillis()): Boolean {
    if (nowMillis >= deadlineMillis) return false
    // ERROR_FILE_NOT_FOUND: no server instance exists yet. It can be transient while
    // Windows creates the next pipe instance after a client disconnects.
    // ERROR_PIPE_BUSY: every instance is currently serving another client.
    return error == WinError.ERROR_FILE_NOT_FOUND || error == WinError.ERROR_PIPE_BUSY
}

private fun pauseBeforePipeRetry(deadlineMillis: Long) {
    val remaining = (deadlineMillis - System.currentTimeMillis()).coerceAtLeast(0L)
    // Sleeps at most 10 ms and never past the deadline; for example, with 4 ms remaining it sleeps
    // 4 ms.
    if (remaining > 0L) Thread.sleep(minOf(10L, remaining))
}

private fun validateRange(buffer: ByteArray, offset: Int, length: Int) {
    // Written as offset <= size - length so that offset + length cannot overflow Int.
    require(offset >= 0 && length >= 0 && offset <= buffer.size - length) { "Invalid byte buffer range" }
}

private fun win32IOException(operation: String, error: Int): IOException {
    // If formatting the system message fails, the message falls back to the numeric code.
    val message = runCatching { Kernel32Util.formatMessage(error).trim() }
        .getOrElse { "Win32 error $error" }
    return IOException("$operation failed ($error): $message")
}

private fun isWindows(): Boolean =
    System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)

/**
 * close is not overridden, so the caller that opened the handle must close it.
 */
private class WindowsPipeInputStream(private val handle: WinNT.HANDLE) : InputStream() {
    override fun read(): Int {
        val one = ByteArray(1)
        val count = read(one, 0, 1)
        return if (count < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        validateRange(buffer, offset, length)
        if (length == 0) return 0
        // Each call issues one ReadFile, so it may return fewer bytes than requested and the
        // caller must loop.
        val chunk = ByteArray(minOf(length, PIPE_IO_CHUNK_BYTES))
        val read = IntByReference()
        if (!Kernel32.INSTANCE.ReadFile(handle, chunk, chunk.size, read, null)) {
            val error = Kernel32.INSTANCE.GetLastError()
            // The server side has closed the pipe.
            if (error == WinError.ERROR_BROKEN_PIPE || error == WinError.ERROR_NO_DATA) return -1
            throw win32IOException("ReadFile", error)
        }
        val count = read.value
        // A successful read of zero bytes is also reported as end of stream.
        if (count == 0) return -1
        chunk.copyInto(buffer, offset, 0, count)
        return count
    }
}

private class WindowsPipeOutputStream(private val handle: WinNT.HANDLE) : OutputStream() {
    /**
     * Only the low 8 bits of value are written.
     */
    override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        validateRange(buffer, offset, length)
        var position = offset
        val end = offset + length
        while (position < end) {
            val count = minOf(PIPE_IO_CHUNK_BYTES, end - position)
            val chunk = buffer.copyOfRange(position, position + count)
            val written = IntByReference()
            if (!Kernel32.INSTANCE.WriteFile(handle, chunk, chunk.size, written, null)) {
                throw win32IOException("WriteFile", Kernel32.INSTANCE.GetLastError())
            }
            // Partial writes advance position by the reported count; a count of zero throws
            // instead of looping forever.
            val writtenCount = written.value
            if (writtenCount <= 0) throw IOException("WriteFile completed without writing data")
            position += writtenCount
        }
    }
}
