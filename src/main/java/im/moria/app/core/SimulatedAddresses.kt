/*
 * In the simulation a peer's only address is its own id.
 */
package im.moria.app.core

internal suspend fun simulatedAddressesOf(peer: String): List<String> = listOf(peer)
