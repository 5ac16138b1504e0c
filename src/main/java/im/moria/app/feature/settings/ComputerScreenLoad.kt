/*
 * Suspend wrapper that passes the error state, core, host id and status state unchanged to
 * loadHostStatus.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.HostStatusView

internal suspend fun loadComputerScreen(error: MutableState<String?>, core: MoriaCore, hostId: String, status: MutableState<HostStatusView?>) = loadHostStatus(error, core, hostId, status)
