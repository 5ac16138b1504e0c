/*
 * Builds the app's Material 3 theme together with an extended palette, monospace text styles and
 * an Arabic font, handed to content through composition locals. MoriaTheme picks the light or dark
 * scheme and its matching MoriaColors palette, and can lay the device's neutral colours over both.
 * It then loads the bundled fonts and derives typography and mono styles from them, remembering
 * the results. Finally it provides the locals around MaterialTheme. forText reads the Arabic-font
 * local and the layout direction to adjust a style for one string. isDark turns the stored
 * appearance mode into the brightness MoriaTheme uses by default.
 */
package im.moria.app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.moria.app.platformColorScheme
import im.moria.app.resources.Res
import im.moria.app.resources.inter_bold
import im.moria.app.resources.inter_medium
import im.moria.app.resources.inter_regular
import im.moria.app.resources.inter_semibold
import im.moria.app.resources.inter_tight_bold
import im.moria.app.resources.inter_tight_semibold
import im.moria.app.resources.jetbrains_mono_medium
import im.moria.app.resources.jetbrains_mono_regular
import im.moria.app.resources.vazirmatn_bold
import im.moria.app.resources.vazirmatn_medium
import im.moria.app.resources.vazirmatn_regular
import im.moria.app.resources.vazirmatn_semibold

import org.jetbrains.compose.resources.Font

/**
 * Arguments are positional, so each colour lands in whichever MoriaColors parameter has the same
 * place; reordering either side silently swaps roles. Several palette entries fill more than one
 * slot, such as Light.ground, Light.ink and Light.surface2.
 */
private val LightQ = MoriaColors(
    Light.people, Light.peopleBg, Light.agent,
    Light.agentBg, Light.agentMark, Light.local, Light.ownerServer,
    Light.ring, Light.needsBg, Light.line, Light.soft, Light.ground,
    Light.ink, Color.White, Light.border,
    Light.surface2, Light.ground, Light.agentBorder,
    Light.ink, Light.needs,
    Light.needsBg, Light.needsBorder, Light.surface1,
    Light.muted, Light.surface2, Light.ink, Color.White,
)
/**
 * Same slot order as LightQ, but a few slots take other palette entries. Dark.agent fills the slot
 * where light uses agentMark, and Dark.ring fills the one where light uses needs.
 */
private val DarkQ = MoriaColors(
    Dark.people, Dark.peopleBg, Dark.agent,
    Dark.agentBg, Dark.agent, Dark.local, Dark.ownerServer,
    Dark.ring, Dark.needsBg, Dark.line, Dark.soft, Dark.raised1,
    Dark.ink, Dark.ground, Dark.border,
    Dark.raised3, Dark.agentBubble, Dark.agentBorder,
    Dark.agentText, Dark.ring, Dark.needsBg,
    Dark.needsBorder, Dark.raised1, Dark.muted,
    Dark.line, Dark.agent, Dark.ground,
    red = Dark.danger,
)

/**
 * Only the named roles come from the palette; every other Material role keeps lightColorScheme's
 * default. inversePrimary borrows the dark people colour so inverse surfaces keep contrast.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = Light.people, onPrimary = Color.White,
    primaryContainer = Light.peopleBg, onPrimaryContainer = Light.peopleDeep,
    inversePrimary = Dark.people, secondary = Light.agent, onSecondary = Color.White,
    secondaryContainer = Light.agentBg, onSecondaryContainer = Light.agent,
    tertiary = Light.needs, onTertiary = Color.White,
    tertiaryContainer = Light.needsBg, onTertiaryContainer = Light.needs,
    background = Light.ground, onBackground = Light.ink,
    surface = Light.ground, onSurface = Light.ink,
    surfaceVariant = Light.surface2, onSurfaceVariant = Light.soft,
    inverseSurface = Light.ink, inverseOnSurface = Color.White,
    error = Light.danger, outline = Light.border, outlineVariant = Light.line,
    surfaceContainerLowest = Light.ground,
    surfaceContainerLow = Light.surface1, surfaceContainer = Light.surface2,
    surfaceContainerHigh = Light.surface3, surfaceContainerHighest = Light.surface4,
)

/**
 * Mirrors LightScheme, but on-colours sit on Dark.ground instead of white. The tertiary roles use
 * ring, and surface containers step from lowest through raised1 to raised4.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Dark.people, onPrimary = Dark.ground,
    primaryContainer = Dark.peopleBg, onPrimaryContainer = Dark.peopleLight,
    inversePrimary = Light.people, secondary = Dark.agent, onSecondary = Dark.ground,
    secondaryContainer = Dark.agentBg, onSecondaryContainer = Dark.agent,
    tertiary = Dark.ring, onTertiary = Dark.ground,
    tertiaryContainer = Dark.needsBg, onTertiaryContainer = Dark.ring,
    background = Dark.ground, onBackground = Dark.ink,
    surface = Dark.ground, onSurface = Dark.ink,
    surfaceVariant = Dark.raised3, onSurfaceVariant = Dark.soft,
    inverseSurface = Dark.ink, inverseOnSurface = Dark.ground,
    error = Dark.danger, outline = Dark.border, outlineVariant = Dark.line2,
    surfaceContainerLowest = Dark.lowest,
    surfaceContainerLow = Dark.raised1, surfaceContainer = Dark.raised2,
    surfaceContainerHigh = Dark.raised3, surfaceContainerHighest = Dark.raised4,
)

/**
 * Corner radii grow with each size step: 8, 12, 18, 24 and 32 dp.
 */
private val MoriaShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * LightQ is only the fallback for composition outside MoriaTheme. Being a static local, a new
 * value recomposes everything beneath the provider rather than only its readers.
 */
val LocalMoriaColors: ProvidableCompositionLocal<MoriaColors> = staticCompositionLocalOf { LightQ }

/**
 * Null means no Arabic font is known, and forText then keeps the style's own family; MoriaTheme
 * always provides a non-null family.
 */
val LocalArabicFont: ProvidableCompositionLocal<FontFamily?> = staticCompositionLocalOf { null }

val LocalMoriaMono: ProvidableCompositionLocal<MoriaMono> = staticCompositionLocalOf {
    // Fallback mono styles for composition outside MoriaTheme: platform monospace, no line height
    // and no content direction, unlike moriaMono.
    MoriaMono(
        notation = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp),
        dossier = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
        card = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp),
        family = FontFamily.Monospace,
    )
}

// Loads the bundled font families; the result is remembered so it only changes when a family does.
@Composable
private fun rememberMoriaFonts(): MoriaFonts {
    // Each weight maps to its own file; a request for a weight not listed is matched to the
    // nearest one in the family.
    val text = FontFamily(
        Font(Res.font.inter_regular, FontWeight.Normal),
        Font(Res.font.inter_medium, FontWeight.Medium),
        Font(Res.font.inter_semibold, FontWeight.SemiBold),
        Font(Res.font.inter_bold, FontWeight.Bold),
    )
    // Only semibold and bold are bundled; moriaTypography uses this family only at Bold.
    val title = FontFamily(
        Font(Res.font.inter_tight_semibold, FontWeight.SemiBold),
        Font(Res.font.inter_tight_bold, FontWeight.Bold),
    )
    val mono = FontFamily(
        Font(Res.font.jetbrains_mono_regular, FontWeight.Normal),
        Font(Res.font.jetbrains_mono_medium, FontWeight.Medium),
    )
    // Carries the same four weights as the text family, so swapping it in through forText keeps a
    // style's weight.
    val arabic = FontFamily(
        Font(Res.font.vazirmatn_regular, FontWeight.Normal),
        Font(Res.font.vazirmatn_medium, FontWeight.Medium),
        Font(Res.font.vazirmatn_semibold, FontWeight.SemiBold),
        Font(Res.font.vazirmatn_bold, FontWeight.Bold),
    )
    // Keyed on the four families, so MoriaTheme's typography and mono, which are remembered on the
    // result, are rebuilt only when a family changes.
    return remember(text, title, mono, arabic) { MoriaFonts(text, title, mono, arabic) }
}

/**
 * Display, headline and titleLarge use the title family at Bold, and the smaller roles use the
 * text family. Negative letter spacing grows with size, from −0.2 sp at 22 sp to −0.8 sp at 38 sp.
 * Every style sets TextDirection.Content, so direction follows each text's own characters. Roles
 * not listed keep Typography's defaults.
 */
private fun moriaTypography(f: MoriaFonts) = Typography(
    displayMedium = TextStyle(fontFamily = f.title, fontWeight = FontWeight.Bold, fontSize = 38.sp, lineHeight = 43.sp, letterSpacing = (-0.8).sp, textDirection = TextDirection.Content),
    displaySmall = TextStyle(fontFamily = f.title, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 38.sp, letterSpacing = (-0.6).sp, textDirection = TextDirection.Content),
    headlineMedium = TextStyle(fontFamily = f.title, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp, letterSpacing = (-0.4).sp, textDirection = TextDirection.Content),
    headlineSmall = TextStyle(fontFamily = f.title, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 28.sp, letterSpacing = (-0.2).sp, textDirection = TextDirection.Content),
    titleLarge = TextStyle(fontFamily = f.title, fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 24.sp, textDirection = TextDirection.Content),
    titleMedium = TextStyle(fontFamily = f.text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp, textDirection = TextDirection.Content),
    titleSmall = TextStyle(fontFamily = f.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp, textDirection = TextDirection.Content),
    bodyLarge = TextStyle(fontFamily = f.text, fontSize = 16.sp, lineHeight = 22.sp, textDirection = TextDirection.Content),
    bodyMedium = TextStyle(fontFamily = f.text, fontSize = 14.sp, lineHeight = 20.sp, textDirection = TextDirection.Content),
    bodySmall = TextStyle(fontFamily = f.text, fontSize = 13.sp, lineHeight = 18.sp, textDirection = TextDirection.Content),
    labelLarge = TextStyle(fontFamily = f.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp, textDirection = TextDirection.Content),
    labelMedium = TextStyle(fontFamily = f.text, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp, textDirection = TextDirection.Content),
    labelSmall = TextStyle(fontFamily = f.text, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 14.sp, textDirection = TextDirection.Content),
)

/**
 * Three sizes that differ from the fallback in LocalMoriaMono by adding line heights (11/15,
 * 12/17, 14/20 sp), the bundled mono family and content direction.
 */
private fun moriaMono(f: MoriaFonts) = MoriaMono(
    notation = TextStyle(fontFamily = f.mono, fontSize = 11.sp, lineHeight = 15.sp, textDirection = TextDirection.Content),
    dossier = TextStyle(fontFamily = f.mono, fontSize = 12.sp, lineHeight = 17.sp, textDirection = TextDirection.Content),
    card = TextStyle(fontFamily = f.mono, fontSize = 14.sp, lineHeight = 20.sp, textDirection = TextDirection.Content),
    family = f.mono,
)

// True when any character lies in the Arabic blocks: base, supplement, extended-A and presentation forms A and B.
fun hasArabicScript(s: CharSequence): Boolean = s.any { it.code in 0x0600..0x06FF || it.code in 0x0750..0x077F || it.code in 0x08A0..0x08FF || it.code in 0xFB50..0xFDFF || it.code in 0xFE70..0xFEFF }
// Decides a paragraph's base direction by its first strong character; neutrals before the first letter do not decide it.
fun CharSequence.startsRightToLeft(): Boolean { val first = firstOrNull { it.isRtlLetter() || it.isLetter() }; return first != null && first.isRtlLetter() }
/**
 * Tests single UTF-16 code units against the Hebrew-through-Arabic-extended range and the
 * presentation-form blocks. For "12 שלום", startsRightToLeft skips the digits and the space, stops
 * on ש (0x05E9) and returns true. An empty string, or one with no letters, returns false.
 */
private fun Char.isRtlLetter() = code in 0x0590..0x08FF || code in 0xFB1D..0xFDFF || code in 0xFE70..0xFEFF

// A style for showing [text]: Arabic script renders in the Arabic font when one is provided, else the style's own font stands.
// With direction on, the text direction follows the text's own content; with it off, it follows the screen's layout direction.
@Composable
@ReadOnlyComposable
fun TextStyle.forText(text: CharSequence, direction: Boolean = true): TextStyle {
    // ReadOnlyComposable allows these local reads without creating a composition group of its own.
    val arabic = LocalArabicFont.current
    // The screen direction is needed only when content-based direction is turned off.
    val screen = if (LocalLayoutDirection.current == LayoutDirection.Rtl) TextDirection.Rtl else TextDirection.Ltr
    // The copy replaces any direction already on the receiver, including the Content that
    // moriaTypography sets.
    val s = copy(textDirection = if (direction) TextDirection.Content else screen)
    // A single Arabic character swaps the font for the whole string. For example, "hi سلام"
    // renders its Latin letters in the Arabic family too.
    return if (arabic != null && hasArabicScript(text)) s.copy(fontFamily = arabic) else s
}

/**
 * The dark default is evaluated at each call, so a change in the stored mode or the OS mode
 * recomposes with the other scheme.
 */
@Composable
fun MoriaTheme(
    dark: Boolean = isDark(),
    content: @Composable () -> Unit,
) {
    // The light or dark scheme is chosen first; device colours may only replace its neutral roles
    // later.
    val base = if (dark) DarkScheme else LightScheme
    // When platformColorScheme returns null, base is kept unchanged. Only background, surface,
    // outline and container roles are replaced, so primary, secondary, tertiary and error always
    // stay on the app palette.
    val scheme = if (Appearance.deviceColors) {
        val dynamic = platformColorScheme(dark)
        if (dynamic != null) base.copy(
            background = dynamic.background,
            onBackground = dynamic.onBackground,
            surface = dynamic.surface,
            onSurface = dynamic.onSurface,
            surfaceVariant = dynamic.surfaceVariant,
            onSurfaceVariant = dynamic.onSurfaceVariant,
            outline = dynamic.outline,
            outlineVariant = dynamic.outlineVariant,
            surfaceContainer = dynamic.surfaceContainer,
            surfaceContainerHigh = dynamic.surfaceContainerHigh,
            surfaceContainerHighest = dynamic.surfaceContainerHighest,
            surfaceContainerLow = dynamic.surfaceContainerLow,
            surfaceContainerLowest = dynamic.surfaceContainerLowest,
        ) else base
    } else base
    // When device colours replace the neutrals, the matching extended roles follow them.
    val palette = if (dark) DarkQ else LightQ
    // The identity check is true only when no device overlay was applied, including the case where
    // deviceColors is on but the platform gave null; then the stock palette is used as is.
    val q = if (scheme === base) palette else palette.copy(
        divider = scheme.outlineVariant, hairline = scheme.onSurfaceVariant,
        rail = scheme.surfaceContainerLowest,
        glassStroke = scheme.outline, scrim = scheme.surfaceContainer,
        paperRaised = scheme.surfaceContainerLow, shadow = scheme.surfaceContainer,
    )
    // Fonts are loaded on every composition, but the remembered MoriaFonts keeps the same instance
    // while the families stay equal.
    val fonts = rememberMoriaFonts()
    // Keyed on fonts so Typography is rebuilt only when a family changes.
    val typography = remember(fonts) { moriaTypography(fonts) }
    val mono = remember(fonts) { moriaMono(fonts) }
    // The locals wrap MaterialTheme so content sees both the Material values and the Moria ones.
    // Providing fonts.arabic here is what lets forText switch fonts inside the theme.
    CompositionLocalProvider(LocalMoriaColors provides q, LocalMoriaMono provides mono, LocalArabicFont provides fonts.arabic) { MaterialTheme(scheme, MoriaShapes, typography, content) }
}

/** Resolved brightness: the stored choice, with `System` following the OS dark mode. */
@Composable
fun isDark(): Boolean = when (Appearance.mode) {
    // Follows the OS setting each time it is read, so a system switch recomposes callers.
    ThemeMode.System -> isSystemInDarkTheme()
    // An explicit choice ignores the OS setting.
    ThemeMode.Light -> false
    ThemeMode.Dark -> true
}
