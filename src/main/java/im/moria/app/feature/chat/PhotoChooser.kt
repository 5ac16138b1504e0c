/*
 * Returns a launcher for choosing a photo. When a photo or camera picker exists, it opens an
 * AttachPanel offering only those, with upload disabled. Otherwise it returns the file picker
 * unchanged.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import im.moria.app.AttachPickers
import im.moria.app.PickedFile
import im.moria.app.rememberAttachPickers

/**
 * Supplies the same pickers as [rememberAttachPickers] but lets the caller drive
 * them from its own Attach dialog. Without photo and camera pickers the file
 * picker is returned directly.
 */
@Composable
fun rememberPhotoChooser(onPicked: (PickedFile) -> Unit): (() -> Unit)? {
    val pickers = rememberAttachPickers(onPicked)
    var open by remember { mutableStateOf(false) }
    // Only the photo and camera pickers are copied into the panel's set, with null as the third
    // picker.
    val view = AttachPickers(pickers.photo, pickers.camera, null)
    if (open) AttachPanel(
        pickers = view, uploadEnabled = false, {},
        onPick = onPicked, onDismiss = { open = false },
    )
    // The returned lambda only sets open, so the panel appears on the next recomposition.
    return if (pickers.photo == null && pickers.camera == null) pickers.file else { { open = true } }
}
