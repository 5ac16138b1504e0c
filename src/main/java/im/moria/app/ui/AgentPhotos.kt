/*
 * Supplies avatar images for people and agents in Compose. rememberAgentPhotos loads agent photo
 * bytes in a coroutine and returns them as state. That map has the same shape that
 * LocalAgentPhotos holds, which rememberAvatarImage reads alongside LocalPersonPhotos.
 */
package im.moria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import im.moria.app.core.AgentPhotoLoader
import im.moria.app.decodeImage
import im.moria.app.model.Agent
import im.moria.app.model.PrincipalKind
import kotlin.io.encoding.Base64

/** Agent photos (agent id → image bytes) for the avatar lookup below. */
val LocalAgentPhotos: ProvidableCompositionLocal<Map<String, ByteArray>> =
    compositionLocalOf<Map<String, ByteArray>> { emptyMap() }

/**
 * Decoded avatar for a principal: the Base64 person photo for
 * `PrincipalKind.Human`, the agent photo bytes for `PrincipalKind.Agent`.
 * Returns null when there is no photo or it fails to decode. Decoding is
 * redone only when the photo data changes.
 */
@Composable
fun rememberAvatarImage(kind: PrincipalKind, id: String?): ImageBitmap? {
    val humanDataUrl = if (kind == PrincipalKind.Human && id != null) LocalPersonPhotos.current[id] else null
    val agentBytes = if (kind == PrincipalKind.Agent && id != null) LocalAgentPhotos.current[id] else null
    // Array keys compare by identity, so a new ByteArray with the same content still triggers a
    // new decode.
    return remember(humanDataUrl, agentBytes) {
        runCatching {
            // At most one source is non-null, because each depends on a different kind;
            // runCatching turns a bad Base64 string or undecodable image into null.
            val bytes = agentBytes ?: humanDataUrl?.let { Base64.decode(it) }
            bytes?.let { decodeImage(it) }
        }.getOrNull()
    }
}

/**
 * Loads, one after another, the photo of every agent that has both a photo
 * URL and a photo hash, and publishes the id → bytes map once all loads are
 * done. An agent whose load yields nothing is left out of the map.
 */
@Composable
fun rememberAgentPhotos(
    agents: List<Agent>,
    directoryUrl: String?,
): Map<String, ByteArray> {
    // Rebuilt only when the agents list stops being equal to the previous one.
    val refs = remember(agents) {
        agents.mapNotNull { a ->
            val u = a.photoUrl; val s = a.photoSha256
            if (u != null && s != null) Triple(a.id, u, s) else null
        }
    }
    // Starts empty, and the previous map stays visible while a new round of loads runs.
    var photos by remember { mutableStateOf<Map<String, ByteArray>>(emptyMap()) }
    // A change in refs or directoryUrl cancels any running loads and restarts them all.
    LaunchedEffect(refs, directoryUrl) {
        // Loads run in list order, and the map is replaced once, after the last one; if ids
        // repeat, toMap keeps the later entry.
        photos = refs.mapNotNull { (id, url, sha) ->
            AgentPhotoLoader.shared.load(directoryUrl, url, sha)?.let { id to it }
        }.toMap()
    }
    return photos
}
