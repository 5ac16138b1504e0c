/*
 * The app's colours. Light and Dark are the two palettes; MoriaColors holds the roles screens draw
 * with, filled from a palette in Theme.kt. People are indigo and agents teal in both modes, and
 * where an agent's messages go has its own colour: green for this device, magenta for the
 * owner's server, amber for a third party. Needs-attention is orange and danger red.
 */
package im.moria.app.theme

import androidx.compose.ui.graphics.Color

import im.moria.app.model.Egress

object Light {
    val people = Color(0xFF4F46E5)
    val peopleBg = Color(0xFFEEF0FF)
    val peopleDeep = Color(0xFF312E81)
    val agent = Color(0xFF0F766E)
    val agentBg = Color(0xFFE3F5F2)
    val agentBorder = Color(0xFF9ED8D0)
    val agentMark = Color(0xFF14B8A6)
    val local = Color(0xFF15803D)
    val ownerServer = Color(0xFFA21CAF)
    val ring = Color(0xFFA16207)
    val needs = Color(0xFFC2410C)
    val needsBg = Color(0xFFFFF3EA)
    val needsBorder = Color(0xFFFBC39F)
    val line = Color(0xFFE4E6EB)
    val soft = Color(0xFF5C6370)
    val ground = Color(0xFFFFFFFF)
    val ink = Color(0xFF14161B)
    val border = Color(0xFFD0D4DB)
    val muted = Color(0xFF9AA0AB)
    val danger = Color(0xFFDC2626)
    val surface1 = Color(0xFFF7F8FA)
    val surface2 = Color(0xFFF0F2F5)
    val surface3 = Color(0xFFE9ECF0)
    val surface4 = Color(0xFFE2E5EA)
}

object Dark {
    val people = Color(0xFFA5B4FC)
    val peopleBg = Color(0xFF25284A)
    val peopleLight = Color(0xFFE0E7FF)
    val agent = Color(0xFF5EEAD4)
    val agentBg = Color(0xFF12332F)
    val agentBorder = Color(0xFF1F5A53)
    val agentBubble = Color(0xFF13201F)
    val agentText = Color(0xFFCCF5EE)
    val local = Color(0xFF4ADE80)
    val ownerServer = Color(0xFFF0ABFC)
    val ring = Color(0xFFFBBF24)
    val needsBg = Color(0xFF36270E)
    val needsBorder = Color(0xFF76551A)
    val line = Color(0xFF272B33)
    val line2 = Color(0xFF323741)
    val soft = Color(0xFFA3AAB7)
    val ground = Color(0xFF0F1115)
    val lowest = Color(0xFF0A0B0E)
    val ink = Color(0xFFECEEF2)
    val border = Color(0xFF3A3F4A)
    val muted = Color(0xFF6B7280)
    val danger = Color(0xFFF87171)
    val raised1 = Color(0xFF171A20)
    val raised2 = Color(0xFF1D2027)
    val raised3 = Color(0xFF242830)
    val raised4 = Color(0xFF2B2F38)
}

/**
 * The colour roles, in the order Theme.kt passes them. divider, hairline, rail, glassStroke,
 * scrim, paperRaised and shadow follow the device's neutrals when device colours are on; line,
 * inkSoft, border and code are the names screens read them by.
 */
data class MoriaColors(
    val human: Color,
    val humanTint: Color,
    val agent: Color,
    val agentTint: Color,
    val agentMark: Color,
    val local: Color,
    val ownerServer: Color,
    val thirdParty: Color,
    val thirdPartyTint: Color,
    val divider: Color,
    val hairline: Color,
    val card: Color,
    val ink: Color,
    val onInk: Color,
    val glassStroke: Color,
    val scrim: Color,
    val agentBubble: Color,
    val agentBorder: Color,
    val stripInk: Color,
    val needs: Color,
    val needsTint: Color,
    val needsBorder: Color,
    val paperRaised: Color,
    val muted: Color,
    val shadow: Color,
    val agentInk: Color,
    val rail: Color,
    val red: Color = Light.danger,
) {
    val line: Color get() = divider
    val inkSoft: Color get() = hairline
    val border: Color get() = glassStroke
    /** Behind inline code. */
    val code: Color get() = scrim

    /** The colour of where an agent's messages go. */
    fun egress(e: Egress): Color = when (e) {
        Egress.Local -> local
        Egress.OwnerServer -> ownerServer
        Egress.ThirdParty -> thirdParty
    }
}
