/*
 * Supplies fixed composable content for the settings screen: button labels, titles and body text
 * for the log-out, delete-account, browser-pairing and recovery-key dialogs, a theme-mode picker,
 * a device-colours switch, and a list of rule descriptions. Each value is a lambda typed for the
 * scope its host expects, so RowScope ones fill buttons and plain ones fill dialog slots. Only the
 * picker and the switch read or change state, and both go through the shared Appearance object.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import im.moria.app.theme.Appearance
import im.moria.app.theme.ThemeMode

internal object SettingsScreenSlots {
    internal val editProfileLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Edit profile")
    }

    /**
     * Builds one segmented button per ThemeMode entry in declaration order; a button shows as
     * selected when its mode is the same instance as Appearance.mode. The shape comes from its
     * index and the total entry count, so only the first and last buttons get the outer rounded
     * edges.
     */
    internal val themeModeButtons: @Composable SingleChoiceSegmentedButtonRowScope.() -> Unit = {
        ThemeMode.entries.forEachIndexed { index, mode ->
            SegmentedButton(
                selected = Appearance.mode === mode,
                onClick = { Appearance.chooseMode(mode) },
                shape = SegmentedButtonDefaults.itemShape(index, ThemeMode.entries.size)
            ) {
                Text(text = mode.label)
            }
        }
    }

    /**
     * The switch's checked state always comes from Appearance.deviceColors, and each toggle passes
     * the new Boolean straight to Appearance.chooseDeviceColors.
     */
    internal val deviceColorsSwitch: @Composable () -> Unit = {
        Switch(checked = Appearance.deviceColors, onCheckedChange = Appearance::chooseDeviceColors)
    }

    /**
     * Lists four rules with how each is enforced; only the last passes direct = true, and the
     * other three leave Enforcement's default for that parameter.
     */
    internal val permissionRules: @Composable ColumnScope.() -> Unit = {
        Enforcement(
            rule = "Who can read a chat",
            description = "Encryption. Only members have the keys."
        )
        Enforcement(
            rule = "Owner always present, who can add or remove",
            description = "Every member's app checks and rejects changes that break the rules."
        )
        Enforcement(
            rule = "What an agent may do, spending, approvals",
            description = "The computer running the agent enforces it."
        )
        Enforcement(
            rule = "Where an agent sends messages",
            description = "Declared and signed by its operator. A promise, not a guarantee.",
            direct = true
        )
    }

    /**
     * Uses the theme's error colour to mark log-out as destructive, as the Delete label below also
     * does.
     */
    internal val logOutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Log out", color = MaterialTheme.colorScheme.error)
    }

    internal val keepSignedInLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Keep me signed in")
    }

    /**
     * Title for the log-out confirmation; the text below it is the body.
     */
    internal val logOutTitle: @Composable () -> Unit = {
        Text(text = "Log out of this device?")
    }

    internal val logOutText: @Composable () -> Unit = {
        Text(
            text = "Messages and keys are removed from this device. To get back in you need your recovery key; without it the account is lost."
        )
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val keepAccountLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Keep my account")
    }

    /**
     * Title for the delete-account confirmation, paired with the body text below.
     */
    internal val deleteAccountTitle: @Composable () -> Unit = {
        Text(text = "Delete your account?")
    }

    internal val deleteAccountText: @Composable () -> Unit = {
        Text(
            text = "Every device of this account is signed out, your username is released, and this device is wiped. Chats you were in keep what you already sent. This cannot be undone."
        )
    }

    internal val okLabel: @Composable RowScope.() -> Unit = { Text(text = "OK") }

    /**
     * Title for the browser-pairing dialog, paired with the instruction text below.
     */
    internal val pairBrowserTitle: @Composable () -> Unit = {
        Text(text = "Pair a browser")
    }

    internal val pairBrowserText: @Composable () -> Unit = {
        Text(
            text = "On your computer, open app.chat.example. It shows a QR code. Scan it here, then check that both screens show the same emoji. You'll choose what the browser is allowed to do."
        )
    }

    /**
     * Button labels and the title used in the recovery-key flow.
     */
    internal val newRecoveryKeyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Make a new recovery key")
    }

    internal val savedItLabel: @Composable RowScope.() -> Unit = {
        Text(text = "I've saved it")
    }

    internal val recoveryKeyTitle: @Composable () -> Unit = {
        Text(text = "Recovery key")
    }
}
