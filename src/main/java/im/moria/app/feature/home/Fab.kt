package im.moria.app.feature.home

import androidx.compose.ui.graphics.vector.ImageVector

/** Floating action button descriptor: label, icon and click action. */
internal data class Fab(val label: String, val icon: ImageVector, val onClick: () -> Unit)
