package uz.clubtime.core.print

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends print bytes to a network ESC/POS printer at "host:port" (raw TCP, port 9100 by custom). */
class PrinterBridge {
    /**
     * Socket work runs on the IO dispatcher. Any failure, such as a bad address, a non-numeric
     * port, a timeout or a refused connection, comes back as a failed Result instead of a throw.
     */
    suspend fun printRaw(address: String, bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Splits on the last colon. An address with no colon leaves the whole text as the
            // port, and toInt then fails.
            val host = address.substringBeforeLast(':')
            val port = address.substringAfterLast(':').toInt()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 5_000)
                socket.getOutputStream().run { write(bytes); flush() }
            }
        }
    }
}
