/*
 * Returns the core's addressesOf result for the address, with no filtering.
 */
package im.moria.app.core.net

suspend fun NetworkMoriaCore.verifiedPhotoAddressLookup(address: String): List<String> = addressesOf(address)
