package org.prinevex.singleinstanceapp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.setPosixFilePermissions
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.newsclub.net.unix.AFUNIXServerSocket
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress
import org.newsclub.net.unix.SocketClosedException
import org.slf4j.LoggerFactory

class SingleInstanceApp<T>(
    unixSocketPath: Path,
    private val messageIO: MessageIO<T>,
    private val onIncomingMessage: (message: T) -> Unit,
    private val onClientExit: () -> Unit,
    private val serverDispatcher: CoroutineDispatcher
) : AutoCloseable {

    private val socketPath = unixSocketPath.toAbsolutePath()
    private var server: AFUNIXServerSocket? = null
    private val lockPath = socketPath.resolveSibling("${socketPath.fileName}.lock")
    private var lockFile: FileChannel? = null

    object ArgsMessageIO : MessageIO<Array<String>> {
        override fun writeMessage(message: Array<String>, output: DataOutputStream) {
            output.writeInt(message.size)
            message.forEach(output::writeUTF)
        }

        override fun readMessage(input: DataInputStream): Array<String> {
            // The count comes from the wire; a negative value makes repeat do nothing and yields
            // an empty array.
            val size = input.readInt()
            return buildList {
                repeat(size) {
                    add(input.readUTF())
                }
            }.toTypedArray()
        }
    }

    @Suppress("unused")
    interface MessageIO<T> {

        fun writeMessage(message: T, output: DataOutputStream)

        fun readMessage(input: DataInputStream): T
    }

    private companion object {
        val logger = LoggerFactory.getLogger(SingleInstanceApp::class.java)

        /**
         * Windows has no POSIX permissions, so the owner-only flags of java.io.File are used
         * instead.
         */
        val isWindows = System.getProperty("os.name").startsWith("Win", ignoreCase = true)

        val posixOwnerOnlyDirectoryPermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwx------")
        val posixOwnerOnlyFilePermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-------")

        private fun setOwnerOnlyPermissions(file: File) {
            if (isWindows) {
                file.setExecutable(file.isDirectory, true) // owner only implied
                file.setWritable(true, true) // owner only
                file.setReadable(true, true) // owner only
            } else {
                file.toPath().setPosixFilePermissions(if (file.isDirectory) posixOwnerOnlyDirectoryPermissions else posixOwnerOnlyFilePermissions)
            }
        }
    }

    private fun Path.setOwnerOnlyPermissions() = setOwnerOnlyPermissions(toFile())

    /**
     * Try to lock the socket.
     * Calls [onClientExit] if the client was able to send [message] to the running application.
     * Otherwise call [onIncomingMessage].
     */
    fun lock(message: T) {
        // Make sure we can lock the socket file
        socketPath.parent.createDirectories()
        // The parent directory is limited to its owner so other users cannot reach or replace the
        // socket file.
        socketPath.parent.setOwnerOnlyPermissions()

        val address = AFUNIXSocketAddress.of(socketPath)
        var isClientConnectedToServer = false
        try {
            // Reaching a listening server means another instance holds the lock; from here on any
            // failure is rethrown rather than treated as "no server".
            AFUNIXSocket.connectTo(address).use { client ->
                isClientConnectedToServer = true
                socketPath.setOwnerOnlyPermissions()
                logger.debug("Connected to single instance application on '{}'", socketPath)

                DataInputStream(client.getInputStream()).use { input ->
                    val readyMessage = input.readUTF()
                    // The client waits for the server's READY before writing, so the message is
                    // only sent once the server has accepted and is about to read it.
                    require(readyMessage == "READY") { "Invalid server ready message '$readyMessage', expected 'READY'" }

                    DataOutputStream(client.getOutputStream()).use { output ->
                        messageIO.writeMessage(message, output)
                        output.flush()

                        // Waiting for OK means onClientExit runs only after the server has
                        // returned from handling the message.
                        val okMessage = input.readUTF()
                        require(okMessage == "OK") { "Invalid server response message '$okMessage', expected 'OK'" }
                        logger.trace("Sent message '{}' to server, got response '{}'", message, okMessage)

                        onClientExit()
                    }
                }
            }
        } catch (clientException: Exception) {
            // Either the exchange with a running server failed or no server is listening
            if (isClientConnectedToServer) {
                logger.error("Unable to send request to single instance application", clientException)
                throw clientException
            }

            logger.debug("Starting single instance application with lock on '{}'", socketPath)

            AFUNIXServerSocket.newInstance().also { serverSocket ->
                server = serverSocket
                // Instances that start at the same time may all find nothing listening; only the one
                // that holds the lock file binds, replacing a socket file left behind by one that is
                // gone. The lock is released at close or when the process ends.
                checkNotNull(FileChannel.open(lockPath, CREATE, WRITE).also { lockFile = it }.tryLock()) { "Another instance is starting on '$socketPath'" }
                serverSocket.bind(address)

                socketPath.setOwnerOnlyPermissions()
                onIncomingMessage(message)

                CoroutineScope(serverDispatcher).launch {
                    // The loop ends when the coroutine is cancelled or close has closed the
                    // socket; accept then throws, and that error is swallowed.
                    while (currentCoroutineContext().isActive && !serverSocket.isClosed) {
                        var isClientReady = false
                        try {
                            serverSocket.accept().apply {
                                val output = DataOutputStream(outputStream)
                                val input = DataInputStream(inputStream)

                                try {
                                    isClientReady = true
                                    // A client that disconnected right after connecting is skipped
                                    // without reading a message.
                                    if (checkConnectionClosed()) return@apply

                                    // Signal client we are ready to receive message
                                    output.writeUTF("READY")
                                    output.flush()

                                    val incomingMessage = messageIO.readMessage(input)
                                    onIncomingMessage(incomingMessage)

                                    // Confirm message was consumed
                                    output.writeUTF("OK")
                                    output.flush()
                                } finally {
                                    output.close()
                                    input.close()
                                }
                            }
                        } catch (ex: SocketClosedException) {
                            // Server was closed, ignore; a failed client only ends its own exchange
                            if (isClientReady && !serverSocket.isClosed) logger.error("Unable to handle request to single instance application", ex)
                        } catch (ex: Exception) {
                            // Ignore server closing errors; a failed client only ends its own exchange
                            if (!serverSocket.isClosed) logger.error("Unable to handle request to single instance application", ex)
                        }
                    }
                }
            }
        }
    }

    /**
     * Deleting the socket file lets a later instance bind the same path; only the instance that
     * bound it deletes it. close may be called again, since server is cleared.
     */
    override fun close() {
        val isBound = server?.isBound == true
        server?.close()
        server = null
        if (isBound) socketPath.deleteIfExists()
        lockFile?.close()
        lockFile = null
    }
}
