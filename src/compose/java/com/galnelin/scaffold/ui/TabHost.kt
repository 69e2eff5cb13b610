/*
 * Maps each Tab value to the screen composable drawn for it, so it can serve as the content lambda
 * of an animated tab container.
 */
package com.galnelin.scaffold.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.galnelin.scaffold.ui.screens.AccountScreen
import com.galnelin.scaffold.ui.screens.HomeScreen
import com.galnelin.scaffold.ui.screens.ModelsScreen
import com.galnelin.scaffold.ui.screens.SettingsScreen
import com.galnelin.scaffold.ui.screens.SkillsScreen

object TabHost {

    /** Content of the animated tab host: one screen per tab. */
    internal val content: @Composable AnimatedContentScope.(Tab) -> Unit = { tab ->
        when (tab) {
            // Screens are called with no parameters; SettingsScreen, for one, reads and writes
            // AppState itself.
            Tab.Home -> HomeScreen()
            Tab.Skills -> SkillsScreen()
            Tab.Models -> ModelsScreen()
            Tab.Account -> AccountScreen()
            Tab.Settings -> SettingsScreen()
        }
    }
}
