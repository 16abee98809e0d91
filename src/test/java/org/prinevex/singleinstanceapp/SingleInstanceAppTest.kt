/*
 * Exercises SingleInstanceApp over a Unix domain socket in a per-test temporary directory. The
 * first launch to lock handles its own message, and each later launch sends its message to that
 * first launch and runs its exit callback instead. Launch wraps one app and records the messages
 * its handler received. When the exit callback runs, Launch also copies the first launch's list,
 * so a test can check the handover finished before the later launch exited. The tests cover socket
 * permissions, failed handovers, races, the ArgsMessageIO encoding, close and the READY handshake.
 */
package org.prinevex.singleinstanceapp

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.Path
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.io.path.exists
import kotlin.io.path.getPosixFilePermissions
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.newsclub.net.unix.AFUNIXServerSocket
import org.newsclub.net.unix.AFUNIXSocketAddress
import java.nio.file.attribute.PosixFilePermissions.toString as permissions

class SingleInstanceAppTest {

    /** A caller's own MessageIO, as a program that sends one string would write it. */
    object StringMessageIO : SingleInstanceApp.MessageIO<String> {
        /**
         * writeUTF writes a two-byte length before modified UTF-8, so readUTF reads back exactly
         * this one string; text over 65535 encoded bytes makes writeUTF throw.
         */
        override fun writeMessage(message: String, output: DataOutputStream) = output.writeUTF(message)
        override fun readMessage(input: DataInputStream): String = input.readUTF()
    }

    /** One launch: what its onIncomingMessage received, and what the first launch held when it exited. */
    class Launch(path: Path, onMessage: (String) -> Unit = {}) {
        // Synchronized because the app is given Dispatchers.IO, so the handler can append on a
        // thread other than the test's.
        val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // Stays null unless onClientExit ran, so null marks a launch that became the first.
        var exitedSeeing: List<String>? = null
        // Must be set before lock, or the exit callback records an empty list.
        var first: Launch? = null
        // onMessage runs before the append, so a message it throws on is never added to received.
        val app = SingleInstanceApp(path, StringMessageIO, { onMessage(it); received += it }, {
            exitedSeeing = first?.received?.toList() ?: emptyList()
        }, Dispatchers.IO)
    }

    @TempDir
    lateinit var tempDir: Path

    /**
     * Lazy because tempDir is injected only after construction; the extra directory gives the
     * permission test a parent of its own.
     */
    private val socketPath by lazy { tempDir.resolve("lock").resolve("app.sock") }

    @Test
    fun `first launch handles its own message and limits the socket to its owner`() {
        val launch = Launch(socketPath)
        launch.app.use {
            it.lock("own")
            assertEquals(listOf("own"), launch.received)
            assertEquals(null, launch.exitedSeeing)
            assertEquals("rwx------", permissions(socketPath.parent.getPosixFilePermissions()))
            assertEquals("rw-------", permissions(socketPath.getPosixFilePermissions()))
        }
    }

    @Test
    fun `later launches hand their messages to the first and exit after it handled them`() {
        // check throws for "bad", so the first launch fails while handling that message.
        val first = Launch(socketPath) { check(it != "bad") }
        first.app.use {
            it.lock("first")
            for (message in listOf("second", "bad", "third")) {
                val later = Launch(socketPath).also { launch -> launch.first = first }
                if (message == "bad") {
                    // A failed handover ends that launch alone, and its close leaves the first's socket
                    assertThrows<IOException> { later.app.use { app -> app.lock(message) } }
                    continue
                }
                // The timeout fails a hung handover instead of blocking the test run.
                assertTimeoutPreemptively(Duration.ofSeconds(10)) { later.app.lock(message) }
                // The last entry proves the first launch appended this message before the later
                // launch's exit callback ran.
                assertEquals(message, later.exitedSeeing?.last())
                assertTrue(later.received.isEmpty())
            }
            // "bad" is missing because its handler threw before the append.
            assertEquals(listOf("first", "second", "third"), first.received)
        }
    }

    @Test
    fun `first launch holds the lock while it handles its own message`() {
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The handler blocks until release, so the first launch is still handling its own message
        // when the second arrives.
        val first = Launch(socketPath) { if (it == "first") { entered.countDown(); release.await() } }
        val second = Launch(socketPath).also { it.first = first }
        val firstThread = thread { first.app.lock("first") }
        entered.await()
        val secondThread = thread { second.app.lock("second") }
        // Gives the second launch time to connect while the first is blocked.
        Thread.sleep(500)
        release.countDown()
        firstThread.join()
        secondThread.join()
        first.app.use {
            // The second launch saw both messages, so its own was handled only after the first
            // launch's message.
            assertEquals(listOf("first", "second"), second.exitedSeeing)
            assertTrue(second.received.isEmpty())
        }
        // Launches that start at once: one is the first, none of the others handles its own message
        val start = CountDownLatch(1)
        val racers = List(8) { Launch(socketPath) }
        // runCatching keeps a racer whose lock throws from ending its thread; only the number of
        // handling launches is checked.
        val threads = racers.map { thread { start.await(); runCatching { it.app.lock("racer") } } }
        start.countDown()
        threads.forEach { it.join() }
        // Closes every racer so none keeps the socket after the test.
        racers.forEach { it.app.close() }
        assertEquals(1, racers.count { it.received.isNotEmpty() })
    }

    @Test
    fun `ArgsMessageIO carries arguments and reads a negative count as none`() {
        // Includes an empty string, non-ASCII text and an empty array.
        for (args in listOf(arrayOf("one", "", "grüße ✓"), emptyArray())) {
            val bytes = ByteArrayOutputStream()
            SingleInstanceApp.ArgsMessageIO.writeMessage(args, DataOutputStream(bytes))
            assertArrayEquals(args, SingleInstanceApp.ArgsMessageIO.readMessage(DataInputStream(ByteArrayInputStream(bytes.toByteArray()))))
        }
        // Only the count -1 is written, with no strings after it.
        val negative = ByteArrayOutputStream().also { DataOutputStream(it).writeInt(-1) }.toByteArray()
        assertArrayEquals(emptyArray<String>(), SingleInstanceApp.ArgsMessageIO.readMessage(DataInputStream(ByteArrayInputStream(negative))))
    }

    @Test
    fun `close releases the lock for the next launch and may be called twice`() {
        Launch(socketPath).app.apply { lock("before") }.close()
        assertFalse(socketPath.exists())
        val next = Launch(socketPath)
        next.app.lock("after")
        next.app.close()
        // A second close must not throw.
        next.app.close()
        assertEquals(listOf("after"), next.received)
        assertEquals(null, next.exitedSeeing)
    }

    @Test
    fun `lock throws when the listener does not answer READY`() {
        // Binding needs the parent directory; this server stands in for a listener that is not a
        // SingleInstanceApp.
        socketPath.parent.toFile().mkdirs()
        AFUNIXServerSocket.bindOn(AFUNIXSocketAddress.of(socketPath)).use { server ->
            thread { server.accept().use { DataOutputStream(it.getOutputStream()).writeUTF("BUSY"); Thread.sleep(1000) } }
            val launch = Launch(socketPath)
            val error = assertThrows<IllegalArgumentException> { launch.app.lock("own") }
            assertTrue("BUSY" in error.message!!)
            // The socket was already taken, so the launch never handled its own message.
            assertTrue(launch.received.isEmpty())
        }
    }
}
