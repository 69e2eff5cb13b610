package com.galnelin.scaffold.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.galnelin.scaffold.ui.screens.AccountScreen
import com.galnelin.scaffold.ui.screens.HomeScreen
import com.galnelin.scaffold.ui.screens.ModelsScreen
import com.galnelin.scaffold.ui.screens.SettingsScreen
import com.galnelin.scaffold.ui.screens.SkillsScreen

@Suppress("ObjectPropertyName", "ClassName")
object `ComposableSingletons$RootScaffoldKt` {

    /** Content of the animated tab host: one screen per tab. */
    internal val `lambda-1`: @Composable AnimatedContentScope.(Tab) -> Unit = { tab: Tab ->
        when (tab) {
            Tab.Home -> HomeScreen()
            Tab.Skills -> SkillsScreen()
            Tab.Models -> ModelsScreen()
            Tab.Account -> AccountScreen()
            Tab.Settings -> SettingsScreen()
        }
    }
}
