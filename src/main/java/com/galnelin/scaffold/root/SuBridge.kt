/*
 * Runs shell commands on the device with a timeout, either as root through su or through plain sh,
 * and checks whether su is present. Neither runner throws: launch failures, timeouts and exit
 * codes all come back in a Result.
 */
package com.galnelin.scaffold.root

import java.util.concurrent.TimeUnit

object SuBridge {

    /**
     * success is true only for exit code 0. exitCode -1 marks a timeout or a launch failure, and
     * the reason is then in stderr.
     */
    data class Result(
        val success: Boolean,
        val stdout: String,
        val stderr: String,
        val exitCode: Int
    )

    /**
     * 检测设备上是否存在 su 二进制。
     */
    fun suAvailable(): Boolean {
        return try {
            val p = ProcessBuilder("sh", "-c", "command -v su || which su").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor()
            // Any output from either lookup counts as su being present.
            out.isNotEmpty()
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 通过 su -c 以 root 执行命令，分别收集 stdout 与 stderr。
     */
    fun runAsRoot(command: String, timeoutMs: Long = 60_000): Result {
        return try {
            val p = ProcessBuilder("su", "-c", command).redirectErrorStream(false).start()
            // StringBuffer, since the reader threads may still append while the result is read.
            val stdout = StringBuffer()
            val stderr = StringBuffer()
            // Each pipe is drained on its own thread, so a full stdout or stderr buffer cannot
            // stall the process while waitFor runs.
            val t1 = Thread { p.inputStream.bufferedReader().useLines { it.forEach { line -> stdout.append(line).append('\n') } } }
            val t2 = Thread { p.errorStream.bufferedReader().useLines { it.forEach { line -> stderr.append(line).append('\n') } } }
            t1.start(); t2.start()
            val ok = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!ok) { p.destroyForcibly(); return Result(false, stdout.toString(), "执行超时", -1) }
            // Each join is capped at 1.5 seconds so the caller cannot hang on a reader. Lines that
            // arrive later are left out.
            t1.join(1500); t2.join(1500)
            Result(p.exitValue() == 0, stdout.toString().trimEnd(), stderr.toString().trimEnd(), p.exitValue())
        } catch (t: Throwable) {
            // This branch is reached when su cannot be started, for example when no su binary
            // exists.
            Result(false, "", "无法请求 root：${t.message ?: "未知错误"}", -1)
        }
    }

    /**
     * 普通 shell（无 root）。
     */
    fun runAsUser(command: String, timeoutMs: Long = 60_000): Result {
        return try {
            // stderr is merged into stdout here, so a completed Result always has an empty stderr.
            val p = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            // Output is read on its own thread, so a command that outlives the timeout is still
            // stopped by it.
            val out = StringBuffer()
            val reader = Thread { out.append(p.inputStream.bufferedReader().readText()) }
            reader.isDaemon = true; reader.start()
            val ok = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!ok) { p.destroyForcibly(); return Result(false, out.toString(), "执行超时", -1) }
            reader.join(1500)
            Result(p.exitValue() == 0, out.toString().trimEnd(), "", p.exitValue())
        } catch (e: Throwable) {
            Result(false, "", "执行失败：${e.message}", -1)
        }
    }
}
