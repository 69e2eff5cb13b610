/*
 * Plain JUnit tests, without Robolectric, that run real shell processes through SuBridge on the
 * host machine.
 */
package com.galnelin.scaffold

import com.galnelin.scaffold.root.SuBridge
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SuBridgeTest {
    @Test
    fun suAvailableTellsWhetherSuIsOnThePath() {
        // The expected answer is computed independently: any PATH entry that holds an executable
        // su.
        val onPath = System.getenv("PATH").split(":").any { File(it, "su").canExecute() }
        assertEquals(onPath, SuBridge.suAvailable())
    }

    @Test
    fun runAsUserGivesMergedOutputAndExitCode() {
        // runAsUser puts stderr into the output field after stdout and leaves the third field
        // empty; exit 3 gives success false.
        assertEquals(SuBridge.Result(false, "out\nerr", "", 3), SuBridge.runAsUser("echo out; echo err >&2; exit 3"))
    }

    @Test
    fun runAsUserStopsACommandAtTheTimeout() {
        val start = System.nanoTime()
        val r = SuBridge.runAsUser("sleep 5", timeoutMs = 300)
        assertEquals(Triple(false, "执行超时", -1), Triple(r.success, r.stderr, r.exitCode))
        // Under 3 seconds, against the 5 second sleep, shows the process was stopped rather than
        // waited for.
        assertTrue((System.nanoTime() - start) / 1_000_000 < 3000)
    }

    @Test
    fun runAsRootRunsTheCommandThroughSu() {
        // The machines here run as root, where su asks for nothing.
        assertEquals(SuBridge.Result(true, "0", "oops", 0), SuBridge.runAsRoot("id -u; echo oops >&2"))
    }
}
