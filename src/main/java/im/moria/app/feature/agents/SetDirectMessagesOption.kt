/*
 * Applies a direct-message option for an agent and updates the shown setting view only when the
 * core reports no failure.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.DmFrom
import im.moria.app.model.DmSettingView

internal suspend fun setDirectMessagesOption(
    core: MoriaCore,
    agent: Agent,
    option: DmFrom,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    view: MutableState<DmSettingView?>,
) {
    busy.value = true
    failure.value = null
    // The core's result is null on success or a message, written straight into failure.
    failure.value = core.setDmSetting(agent.id, option)
    if (failure.value == null) view.value = DmSettingView(option)
    busy.value = false
}
