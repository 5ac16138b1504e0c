/*
 * The outcome of rotating the recovery key: the new words, and notes on what still needs doing.
 */
package im.moria.app.core

data class RotationResult(val words: List<String>, val notes: List<String>)
