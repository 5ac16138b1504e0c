/*
 * Private suspend wrapper that passes the error state, core, host id and status state unchanged to
 * load.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.HostStatusView

internal suspend fun loadComputerScreen(error: MutableState<String?>, core: MoriaCore, hostId: String, status: MutableState<HostStatusView?>) = load(error, core, hostId, status)
