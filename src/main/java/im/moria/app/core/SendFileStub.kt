/*
 * Completes at once without suspending or touching any state.
 */
package im.moria.app.core

internal suspend fun FakeMoriaCore.sendFileStub() {
  // Does nothing in the fake core.
}
