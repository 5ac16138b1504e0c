/*
 * The attach choices the platform offers (photo library, camera, and, when uploading is allowed,
 * any file), as a small dialog. Picking one closes the panel and runs that picker; the picked file
 * reaches onPick through the pickers' own callback.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import im.moria.app.AttachPickers
import im.moria.app.PickedFile

@Composable
fun AttachPanel(
    pickers: AttachPickers,
    uploadEnabled: Boolean,
    onOpened: () -> Unit,
    onPick: (PickedFile) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), modifier = Modifier.width(280.dp)) {
            Column(Modifier.padding(vertical = 8.dp)) {
                val choices = listOfNotNull(
                    pickers.photo?.let { "Photo library" to it },
                    pickers.camera?.let { "Take a photo" to it },
                    pickers.file?.takeIf { uploadEnabled }?.let { "File" to it },
                )
                for ((label, open) in choices) {
                    Text(
                        label,
                        Modifier.fillMaxWidth()
                            .clickable { onDismiss(); onOpened(); open() }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
