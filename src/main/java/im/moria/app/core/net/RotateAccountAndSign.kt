/*
 * Rotates the directory account to newKey, signed by the pending key; a null reply throws.
 */
package im.moria.app.core.net

internal suspend fun rotateAccountAndSign(
    dir: DirectoryApi,
    newKey: String,
    core: NetworkMoriaCore,
    pending: NetworkMoriaCore.Pending,
) = dir.rotateAccount(newKey) { signRotation(core, pending, it) } ?: error("the directory refused")
