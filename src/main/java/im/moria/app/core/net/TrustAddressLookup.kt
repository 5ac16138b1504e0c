/*
 * Returns exactly what the core's addressesOf yields for this address.
 */
package im.moria.app.core.net

suspend fun NetworkMoriaCore.trustAddressLookup(address: String): List<String> = addressesOf(address)
