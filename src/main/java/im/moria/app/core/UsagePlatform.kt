/*
 * Maps the JVM's os.name to the platform token sent with usage counts and beta requests.
 */
package im.moria.app.core

/** "mac", "windows" or "linux" from an os.name value; any other system is "desktop". */
fun desktopUsagePlatform(osName: String): String {
    val n = osName.lowercase()
    return when {
        n.startsWith("mac") || n.startsWith("darwin") -> "mac"
        n.startsWith("windows") -> "windows"
        n.contains("linux") -> "linux"
        else -> "desktop"
    }
}
