/*
 * Suspends until the given drawer state finishes animating open.
 */
package im.moria.app.feature.home

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawer: DrawerState) = drawer.open()
