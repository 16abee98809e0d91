package org.prinevex.singleinstanceapp

import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers

/** Example program: the first run keeps the lock until Enter; each later run hands its arguments to it. */
fun main(args: Array<String>) {
    // A later launch never reaches the prompt, because its onClientExit ends the process once the
    // running instance has the arguments.
    val socketPath = Path.of(System.getProperty("java.io.tmpdir"), "singleinstanceapp-example", "app.sock")
    SingleInstanceApp(
        socketPath,
        SingleInstanceApp.ArgsMessageIO,
        onIncomingMessage = { arguments -> println("Received: ${arguments.joinToString(" ")}") },
        onClientExit = {
            println("Arguments sent to the running instance")
            exitProcess(0)
        },
        serverDispatcher = Dispatchers.IO
    ).use { app ->
        app.lock(args)
        println("Running as the first instance; press Enter to quit")
        readLine()
    }
}
