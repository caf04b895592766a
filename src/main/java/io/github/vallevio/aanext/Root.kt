package io.github.vallevio.aanext

import java.util.concurrent.TimeUnit

/** Runs a command through `su`; true when it ran and succeeded. */
internal fun runAsRoot(command: String): Boolean = runCatching {
    val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
    process.inputStream.use { it.readBytes() }
    process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0
}.getOrDefault(false)
