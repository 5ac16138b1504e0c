/*
 * The bundled resources, in the shape the Compose resources plugin generates for a Gradle build:
 * Res.font.<name> accessors pointing at files under composeResources/im.moria.app.resources/ on
 * the class path. This build has no such plugin, so the accessors are written here, and the
 * files ship from src/main/resources.
 */
@file:OptIn(InternalResourceApi::class)

package im.moria.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    object font
}

// One file per font, with no qualifiers; -1 offset and size mean the whole file is read.
private fun fontFile(name: String) = FontResource(
    "font:$name",
    setOf(ResourceItem(emptySet(), "composeResources/im.moria.app.resources/font/$name.ttf", -1, -1)),
)

val Res.font.inter_regular: FontResource by lazy { fontFile("inter_regular") }
val Res.font.inter_medium: FontResource by lazy { fontFile("inter_medium") }
val Res.font.inter_semibold: FontResource by lazy { fontFile("inter_semibold") }
val Res.font.inter_bold: FontResource by lazy { fontFile("inter_bold") }
val Res.font.inter_tight_semibold: FontResource by lazy { fontFile("inter_tight_semibold") }
val Res.font.inter_tight_bold: FontResource by lazy { fontFile("inter_tight_bold") }
val Res.font.jetbrains_mono_regular: FontResource by lazy { fontFile("jetbrains_mono_regular") }
val Res.font.jetbrains_mono_medium: FontResource by lazy { fontFile("jetbrains_mono_medium") }
val Res.font.vazirmatn_regular: FontResource by lazy { fontFile("vazirmatn_regular") }
val Res.font.vazirmatn_medium: FontResource by lazy { fontFile("vazirmatn_medium") }
val Res.font.vazirmatn_semibold: FontResource by lazy { fontFile("vazirmatn_semibold") }
val Res.font.vazirmatn_bold: FontResource by lazy { fontFile("vazirmatn_bold") }
