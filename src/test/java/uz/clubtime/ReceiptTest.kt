/*
 * Sells one bar item with a printer address set, then checks the bytes that reach a local socket.
 * Another test checks that an unreachable printer yields PRINT_FAILED after SOLD. A third renders
 * the plain-text receipt and checks that values are right-aligned on 48-character lines.
 */
package uz.clubtime

import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.print.QrKind
import uz.clubtime.core.print.ReceiptData
import uz.clubtime.core.print.ReceiptTemplate
import uz.clubtime.core.print.render
import uz.clubtime.core.print.toEscPos
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.feature.bar.BarEvent
import uz.clubtime.presentation.mvi.UserMessage

class ReceiptTest : ClubTest() {
    /**
     * Naive byte search returning the first match or -1. When part is longer than the array the
     * range is empty, so the result is -1.
     */
    private fun ByteArray.indexOf(part: ByteArray): Int =
        (0..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    private fun sellCola() {
        openClub()
        graph.barViewModel.onEvent(BarEvent.AddToCart(graph.barViewModel.state.value.products.first()))
        graph.barViewModel.onEvent(BarEvent.Checkout(PayMethod.CASH))
    }

    @Test
    fun `a bar checkout prints a raster receipt with its QR to the network printer`() {
        // Port 0 lets the system pick a free port, the backlog is 1, and binding to loopback keeps
        // the socket local.
        val server = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        var received = ByteArray(0)
        // readBytes returns only when the printer side closes the connection, so received holds
        // the whole job.
        val reader = thread { server.accept().use { received = it.getInputStream().readBytes() } }
        graph.prefs.printerAddress = "127.0.0.1:${server.localPort}"
        graph.prefs.receiptTemplate = ReceiptTemplate(qrKind = QrKind.TELEGRAM, qrValue = "club")
        sellCola()
        // The 20-second join bounds the wait, so a print that never connects fails the assertions
        // instead of hanging the test.
        reader.join(20_000)
        server.close()

        // The assertions check fixed bytes at the start and end, a raster image block, and the QR
        // payload carrying the Telegram link built from qrValue. An index above zero means the
        // block is found after the opening bytes.
        assertEquals(listOf<Byte>(0x1B, 0x40), received.take(2))
        assertTrue(received.indexOf(byteArrayOf(0x1D, 0x76, 0x30, 0x00, 72, 0)) > 0)
        assertTrue(received.indexOf("\u001D(k\u0014\u00001P0https://t.me/club".toByteArray()) > 0)
        assertEquals(listOf<Byte>(0x1D, 0x56, 0x01), received.takeLast(3))
    }

    @Test
    fun `a printer that can't be reached gives PRINT_FAILED`() {
        // The port is taken and released at once, so nothing listens on it when the print is
        // attempted.
        val port = ServerSocket(0).use { it.localPort }
        graph.prefs.printerAddress = "127.0.0.1:$port"
        sellCola()
        // The drain waits up to two seconds because the print failure arrives after SOLD.
        assertEquals(listOf(UserMessage.SOLD, UserMessage.PRINT_FAILED), graph.barViewModel.messages.drain(2_000))
    }

    @Test
    fun `the text fallback pushes each value to the right edge of the columns`() {
        val s = stringsFor(AppLanguage.UZ)
        val receipt = render(ReceiptTemplate(), ReceiptData(clubName = "Club", stationName = "PC 1", totalPaid = 12_000), s)
        val lines = toEscPos(receipt).decodeToString().lines()
        // Each line is 48 characters: 44 + "PC 1" (4 chars) = 48, and 42 + "12 000" (6 chars) =
        // 48.
        assertEquals("Stansiya:".padEnd(44) + "PC 1", lines.single { it.startsWith("Stansiya") })
        assertEquals("Jami:".padEnd(42) + "12 000", lines.single { it.startsWith("Jami") })
    }
}
