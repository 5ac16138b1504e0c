/*
 * Builds a CallToken from a constant SFU URL and token string.
 */
package im.moria.app.core

internal suspend fun simulatedCallToken(callId: String): CallToken = CallToken(
  url = "wss://calls.invalid",
  token = "simulated",
)
