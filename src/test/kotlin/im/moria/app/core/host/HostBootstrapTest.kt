/*
 * Runs the host bootstrap end to end against a resource folder named by a system property,
 * recording each progress step it reports. One test uses the bundle under stubs and expects a
 * ready core that can create an account. The other builds a bundle whose node script fails and
 * expects a Failed result that carries the script's output. After each test the property is
 * cleared and any process named in the info file is stopped.
 */
package im.moria.app.core.host

import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.assertTimeoutPreemptively
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class HostBootstrapTest {
    private val property = "compose.application.resources.dir"

    /**
     * Deletes the info file and the installed runtime first, so every run starts as a fresh
     * install.
     */
    private fun start(resources: File): Pair<HostBootstrap.Result, List<String>> {
        HostMoriaCore.infoFile.delete()
        File(StandIn.home, "runtime").deleteRecursively()
        System.setProperty(property, resources.path)
        val steps = mutableListOf<String>()
        return runBlocking { HostBootstrap.start { steps += it } } to steps
    }

    @AfterTest fun cleanUp() {
        System.clearProperty(property)
        // The facade the installer left running in the background.
        runCatching {
            val info = Json.parseToJsonElement(HostMoriaCore.infoFile.readText()) as JsonObject
            // Reads the pid field from the info file; runCatching skips this when the file or
            // field is missing.
            ProcessHandle.of((info["pid"] as JsonPrimitive).content.toLong()).ifPresent { it.destroy() }
        }
    }

    @Test fun packagedRunInstallsTheBundledHelperAndConnects() {
        val (r, steps) = start(File("stubs/bundle").absoluteFile)
        val core = assertIs<HostBootstrap.Result.Ready>(r).core
        assertEquals(listOf("Setting up Moria on this computer…", "Starting…"), steps)
        assertTrue(File(StandIn.home, "runtime/0.1.0/app/moria.mjs").isFile)
        runBlocking { core.createAccount("Ann", "ann") }
        assertEquals("Ann", core.state.value.me?.name)
    }

    @Test fun failedInstallerIsReportedWithItsOutput() {
        val res = Files.createTempDirectory("moria-res").toFile()
        val bundle = File(res, "moria")
        File(bundle, "app").mkdirs()
        File(bundle, "app/moria.mjs").writeText("")
        File(bundle, "VERSION").writeText("0.0.9")
        File(bundle, "bin").mkdirs()
        // It leaves a process behind that holds its output open for a minute.
        File(bundle, "bin/node").apply { writeText("#!/bin/sh\nsleep 60 &\necho 'cannot write the unit file'\nexit 3\n"); setExecutable(true) }
        // The timeout fails the test if start keeps waiting on output that the background sleep
        // holds open for 60 seconds.
        val (r, _) = assertTimeoutPreemptively(Duration.ofSeconds(30)) { start(res) }
        val failed = assertIs<HostBootstrap.Result.Failed>(r)
        assertEquals("Moria couldn't start its helper.", failed.message)
        // The detail is passed as the assertion message, so a failure shows it.
        assertTrue("cannot write the unit file" in failed.detail, failed.detail)
        res.deleteRecursively()
    }
}
