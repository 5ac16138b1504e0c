package im.moria.app.core

/** A ring that does nothing. */
internal val noOpRing: suspend (String, String, List<String>) -> Unit = { _, _, _ -> }
