/*
 * Suspends until the given drawer state finishes animating closed.
 */
package im.moria.app.feature.home

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawer: DrawerState) = drawer.close()
