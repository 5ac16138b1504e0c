/*
 * Where the Moria services are, and the text that tells an AI app (or the user) how to enroll an
 * agent against them.
 */
package im.moria.app.core.net

import im.moria.app.model.EnrollDetails

/** A Moria deployment: its directory's base URL. */
class Endpoints(val directory: String) {
    companion object {
        /** The public deployment; MORIA_DIRECTORY points the app at another directory (a local one in tests). */
        val PUBLIC = Endpoints(
            System.getenv("MORIA_DIRECTORY")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://directory.moria.im",
        )
    }
}

/** The enroll command for the one-time [token]. */
private fun enrollCommand(token: String, runtime: String, endpoint: Endpoints, details: EnrollDetails): String =
    buildString {
        append("moria enroll --token $token --runtime $runtime --directory ${endpoint.directory}")
        append(" --name \"${details.name.trim()}\"")
        details.model.trim().takeIf { it.isNotEmpty() }?.let { append(" --model \"$it\"") }
    }

/** The message pasted into the AI app: what to run on this computer to join as an agent. */
fun enrollInstruction(token: String, runtime: String, endpoint: Endpoints, details: EnrollDetails): String =
    "Join my Moria workspace as an agent named \"${details.name.trim()}\". " +
        "On this computer, install the moria command if it is missing (npm install -g moria-im), then run:\n" +
        enrollCommand(token, runtime, endpoint, details) + "\n" +
        "The code works once and expires in 15 minutes. Keep it to yourself."

/** The same steps for the user to run in a terminal. */
fun enrollManualSteps(token: String, runtime: String, endpoint: Endpoints, details: EnrollDetails): String =
    "npm install -g moria-im\n" + enrollCommand(token, runtime, endpoint, details)
