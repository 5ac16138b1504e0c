/*
 * Brings up a local moria host and returns a connection to it, trying three things in order: a
 * host that already answers, an existing systemd or launchd unit, and an install. The install is
 * run either by a newer `moria` CLI on the login PATH or by the bundled node runtime, copied under
 * a runtime dir beside HostMoriaCore.infoFile. start drives the whole path. existingService reads
 * the unit file, installedMoria and newer decide who installs, installRuntime stages the copy, and
 * loginPath supplies the PATH given to child processes. Progress is reported through onStep, and
 * each outcome is a Result.
 */
package im.moria.app.core.host

import java.io.File
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Guided host-service setup for the packaged app. Installs the desktop OS's own service
 * (systemd --user / launchd) from the bundled runtime (bin/node + app/moria.mjs), so no Node install is needed.
 *
 * Sequencing: if moria isn't already answering on this machine, an existing external service is waited on
 * (or explained). Otherwise the service is installed, by the `moria` CLI when it is newer than the bundle,
 * else from the bundle copied into the runtime dir next to the connection info file. Then it waits for the
 * host to answer.
 */
object HostBootstrap {
    /** The bundled host resources dir (…/moria) if present and executable, else null. */
    fun getBundled(): File? {
        // Returns null when the property is unset; the bundle counts only if bin/node is
        // executable and app/moria.mjs is a regular file.
        val res = System.getProperty("compose.application.resources.dir") ?: return null
        val dir = File(res, "moria")
        return if (File(dir, "bin/node").canExecute() && File(dir, "app/moria.mjs").isFile) dir else null
    }

    /** Whether this copy is running as a packaged app (a bundled host OR a jpackage launch). */
    val isPackaged: Boolean
        get() = getBundled() != null || System.getProperty("jpackage.app-path") != null

    /**
     * Outcome of start: Ready carries the connected core, and Failed carries a user-facing summary
     * plus technical detail.
     */
    sealed interface Result {
        data class Ready(val core: HostMoriaCore) : Result

        /** Something went wrong: [message] is the summary, [detail] the technical detail. */
        data class Failed(val message: String, val detail: String) : Result
    }

    // Runs on the IO dispatcher.
    suspend fun start(onStep: (String) -> Unit): Result = withContext(Dispatchers.IO) {
        // Fast path: if a host already answers, nothing is inspected or installed.
        HostMoriaCore.connectOrNull()?.let { return@withContext Result.Ready(it) }
        val bundled = getBundled()
            ?: return@withContext Result.Failed(
                "This copy of Moria is missing its helper.",
                "no bundled host in ${System.getProperty("compose.application.resources.dir")}",
            )

        // Runtimes live beside the connection info file, so a launcher installed here can be
        // recognised below by its path prefix.
        val dataDir = HostMoriaCore.infoFile.parentFile
        val runtimesDir = File(dataDir, "runtime")

        // An external OS service wins over installing anything — it is never reinstalled or replaced.
        existingService()?.let { svc ->
            // A service running this bootstrap's own installed runtime isn't an external install — it's
            // what we set up ourselves. Fall through to the version-gated install/repair instead.
            val ourService = File(svc.launcher).path.startsWith(runtimesDir.path + File.separator)
            // The separator suffix stops a sibling dir such as runtimeX from counting as ours. An
            // empty launcher, where no moria.mjs was found in the unit, fails isFile and falls
            // through to the install path.
            if (File(svc.launcher).isFile && !ourService) {
                if (svc.servesApp) {
                    onStep("Connecting to Moria on this computer…")
                    // Polls once a second for 60 tries, about 60 s, and never touches the external
                    // service.
                    repeat(60) {
                        HostMoriaCore.connectOrNull()?.let { return@withContext Result.Ready(it) }
                        delay(1000)
                    }
                    return@withContext Result.Failed(
                        "Moria's helper on this computer didn't answer.",
                        "the moria service (${svc.file}) runs ${svc.launcher} but nothing answered " +
                            "at ${HostMoriaCore.infoFile} after 60 s",
                    )
                }
                // A service without `--local` doesn't serve this app; explain how to fix it instead.
                return@withContext Result.Failed(
                    "Moria is already set up on this computer with the moria command.",
                    "To let this app use it, update it and restart its service in a terminal:\n" +
                        "  npm install -g moria-im    (or: curl -fsSL https://installer.example/cli | sh)\n" +
                        "  moria service install\n" +
                        "Service: ${svc.file}",
                )
            }
        }

        // Version gate: a `moria` CLI on the PATH that is newer than the bundle installs the service itself.
        val bundledVer = File(bundled, "VERSION").readText().trim()
        val cli = installedMoria()
        // With no CLI, or a CLI that is not strictly newer, the bundle is used. For example, CLI
        // 1.4.0 against bundle 1.3.9 gives true, while equal versions give false.
        val cliIsNewer = cli != null && newer(cli.second, bundledVer)

        onStep("Setting up Moria on this computer…")
        // A newer CLI skips copying the bundled runtime; its own `service install` is used below.
        val runtimeLauncher = if (cliIsNewer) null else {
            try {
                // Each version gets its own dir, runtime/<VERSION>; copy or rename errors become
                // Failed instead of propagating.
                installRuntime(bundled, File(runtimesDir, bundledVer))
            } catch (e: Throwable) {
                return@withContext Result.Failed("Moria couldn't set up its helper.", e.message ?: e.toString())
            }
        }

        val cmd = if (runtimeLauncher == null) {
            // cli is non-null here because runtimeLauncher is null only when cliIsNewer, which
            // needs cli != null.
            listOf(cli!!.first, "service", "install")
        } else {
            listOf(
                File(runtimeLauncher, "bin/node").path,
                "--disable-warning=ExperimentalWarning",
                File(runtimeLauncher, "app/moria.mjs").path,
                "service", "install",
            )
        }
        // Merging stderr into stdout lets one read capture all installer output for the Failed
        // detail.
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        // GUI apps get a minimal environment — hand the installer the user's login PATH; the bundled
        // runtime's node and launcher go via MORIA_NODE / MORIA_LAUNCHER.
        pb.environment()["PATH"] = loginPath()
        // The MORIA_NODE and MORIA_LAUNCHER variables are set only for the bundled runtime; the
        // CLI branch passes no such variables.
        if (runtimeLauncher != null) {
            pb.environment()["MORIA_NODE"] = File(runtimeLauncher, "bin/node").path
            pb.environment()["MORIA_LAUNCHER"] = File(runtimeLauncher, "app/moria.mjs").path
        }
        val proc = try {
            pb.start()
        } catch (e: Throwable) {
            return@withContext Result.Failed("Moria couldn't start its helper.", e.message ?: e.toString())
        }
        // The 90 s bound holds even while the installer, or a process it left behind, keeps its
        // output open.
        val (exited, output) = outputWithin(proc, 90)
        // A timeout or a nonzero exit yields Failed, with at most the last 2000 characters of
        // output as detail.
        if (!exited || proc.exitValue() != 0) {
            return@withContext Result.Failed("Moria couldn't start its helper.", output.takeLast(2000))
        }

        onStep("Starting…")
        // Same 60 × 1 s poll as for an external service; on failure, the tail of the installer
        // output is added to the detail.
        repeat(60) { // wait up to 60 s for the host to answer
            HostMoriaCore.connectOrNull()?.let { return@withContext Result.Ready(it) }
            delay(1000)
        }
        return@withContext Result.Failed(
            "Moria's helper didn't answer.",
            "no answer from ${HostMoriaCore.infoFile} after 60 s\n${output.takeLast(1500)}",
        )
    }

    /** Install the bundled launcher tree into [dest] (copied with cp). */
    private fun installRuntime(bundled: File, dest: File): File {
        // Skips copying when dest already holds app/moria.mjs, so a rerun with the same VERSION
        // reuses the tree.
        if (!File(dest, "app/moria.mjs").isFile) {
            // The copy lands in "<version>.tmp" and is renamed into place only after cp succeeds,
            // so the moria.mjs check above never sees a half-copied dest; any stale tmp is removed
            // first.
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            tmp.deleteRecursively()
            dest.parentFile.mkdirs()
            val cp = ProcessBuilder("cp", "-R", bundled.path, tmp.path).redirectErrorStream(true).start()
            val (exited, out) = outputWithin(cp, 300)
            if (!exited || cp.exitValue() != 0) {
                throw IllegalStateException("copying the helper failed: $out")
            }
            if (!tmp.renameTo(dest)) throw IllegalStateException("couldn't move the helper into $dest")
        }
        // Marks node executable for the owner on every call, including for a reused tree.
        File(dest, "bin/node").setExecutable(true, true)
        // Drop every other runtime version next to this one.
        dest.parentFile.listFiles()?.filter { it.name != dest.name }?.forEach { it.deleteRecursively() }
        // dest is the runtime root holding bin/node and app/moria.mjs, which start uses for both
        // the command and the MORIA_* variables.
        return dest
    }

    /**
     * An OS service that already runs a moria host: which unit, what it supervises, and whether it
     * serves this app (its unit passes `--local`).
     */
    private class Service(val file: File, val launcher: String, val servesApp: Boolean)

    /** The existing host service, if one is installed. */
    private fun existingService(): Service? {
        /**
         * A blank label is treated as unset.
         */
        val label = System.getenv("MORIA_SERVICE_LABEL")?.takeIf { it.isNotBlank() }
        val home = System.getProperty("user.home")
        val isMac = System.getProperty("os.name").lowercase().contains("mac")
        val file = if (isMac) {
            File(home, "Library/LaunchAgents/${label ?: "im.moria.host"}.plist")
        } else {
            // Every character other than a letter, digit or hyphen becomes '-', so "my.host" gives
            // my-host.service; on macOS the label is used as is.
            val unit = label?.replace(Regex("[^a-zA-Z0-9-]"), "-") ?: "moria-host"
            File(home, ".config/systemd/user/$unit.service")
        }
        /**
         * With no unit file the result is null, and the caller goes straight to the version gate.
         */
        if (!file.isFile) return null
        val text = file.readText()
        // The supervised launcher path identifies which `moria` owns the service (ours vs an external
        // install) — see the caller.
        val plist = Regex("<string>([^<]*moria\\.mjs)</string>").find(text)
        /**
         * Takes the token right after the ExecStart executable, e.g. "ExecStart=/x/bin/node
         * /x/app/moria.mjs --local" gives "/x/app/moria.mjs".
         */
        val systemd = Regex("ExecStart=\\S+ (\\S*moria\\.mjs)").find(text)
        /**
         * Only the current OS's match is used; no match leaves an empty launcher, which the
         * caller's isFile check rejects.
         */
        val launcher = if (isMac) plist?.groupValues?.get(1) else systemd?.groupValues?.get(1)
        /**
         * servesApp is a plain substring test for "--local" anywhere in the unit text.
         */
        return Service(file, launcher.orEmpty(), text.contains("--local"))
    }

    /** The path of an executable `moria` CLI on the user's PATH and its version, or null. */
    private fun installedMoria(): Pair<String, String>? {
        val path = loginPath()
        // The first PATH entry holding an executable named moria wins, matching the shell's lookup
        // order.
        val cli = path.split(File.pathSeparator).map { File(it, "moria") }.firstOrNull { it.canExecute() } ?: return null
        return try {
            val proc = ProcessBuilder(cli.path, "--version").redirectErrorStream(true)
                .also { it.environment()["PATH"] = path }.start()
            // The first output line with a leading "moria" removed, so "moria 1.4.2" gives
            // "1.4.2"; empty output makes first() throw, which the catch turns into null. The exit
            // status is not checked: what it printed within 20 s is read.
            val version = outputWithin(proc, 20).second.lineSequence().first()
                .removePrefix("moria").trim()
            cli.path to version
        } catch (e: Throwable) {
            null
        }
    }

    /** The user's login-shell PATH (GUI apps don't inherit it), with standard fallbacks appended. */
    private fun loginPath(): String {
        // Inherited PATH, if set, followed by common bin dirs; used alone when no shell is usable,
        // otherwise appended after the login PATH so login entries come first.
        val fallback = listOfNotNull(
            System.getenv("PATH"),
            "${System.getProperty("user.home")}/.local/bin", "/opt/homebrew/bin", "/usr/local/bin", "/usr/bin", "/bin",
        ).joinToString(File.pathSeparator)
        val shell = System.getenv("SHELL")?.takeIf { File(it).canExecute() } ?: return fallback
        return try {
            // A login shell (-l) sources the user's profile; printf %s adds no newline, and the
            // escaped \$ keeps Kotlin from interpolating, so the shell expands PATH.
            val proc = ProcessBuilder(shell, "-l", "-c", "printf %s \"\$PATH\"").redirectErrorStream(false).start()
            val (exited, printed) = outputWithin(proc, 10)
            val out = printed.trim()
            // On a timeout or blank output, only the fallback is used.
            if (exited && out.isNotBlank()) "$out${File.pathSeparator}$fallback"
            else fallback
        } catch (e: Throwable) {
            fallback
        }
    }

    /**
     * Waits up to [seconds] for [proc] to exit, destroying it when it doesn't, and returns whether it
     * exited with what it printed. The output is read on a thread of its own, so a process (or one it
     * left behind) that keeps its output open can't hold the caller past the limit.
     */
    private fun outputWithin(proc: Process, seconds: Long): Pair<Boolean, String> {
        val out = StringWriter()
        val reader = thread(isDaemon = true) { runCatching { proc.inputStream.reader().copyTo(out) } }
        val exited = proc.waitFor(seconds, TimeUnit.SECONDS)
        if (!exited) proc.destroyForcibly()
        reader.join(1000)
        return exited to out.toString()
    }

    /** Whether dotted version [a] is newer than [b]; non-digit suffixes of a part are ignored. */
    internal fun newer(a: String, b: String): Boolean {
        // Each part keeps its leading digits, and a part with none counts as 0, so "1.10.0-beta"
        // gives [1, 10, 0].
        fun parts(v: String) = v.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        // Missing parts count as 0 and the first differing part decides, so newer("1.10", "1.9")
        // is true and newer("1.2", "1.2.0") is false.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val da = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (da != 0) return da > 0
        }
        // All parts equal means not newer.
        return false
    }
}
