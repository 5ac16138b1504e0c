/*
 * What a scanned device link says before it is approved: the device's name and the words to
 * compare with its screen.
 */
package im.moria.app.core

data class LinkPreview(val device: String, val sas: List<String>)
