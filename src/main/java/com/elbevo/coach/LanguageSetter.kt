/*
 * Adapts SettingsViewModel to an AppLanguage consumer; each call hands the language to
 * setLanguage.
 */
package com.elbevo.coach

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class LanguageSetter(private val viewModel: SettingsViewModel) : (AppLanguage) -> Unit { override fun invoke(language: AppLanguage) { viewModel.setLanguage(language) } }
