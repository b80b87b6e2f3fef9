/*
 * Adapts SettingsViewModel to a three-string function type; each call passes its three strings, in
 * order, to addFavoritePilot.
 */
package com.elbevo.coach

import com.elbevo.coach.presentation.settings.SettingsViewModel

internal class FavoritePilotAdder(private val viewModel: SettingsViewModel) : (String, String, String) -> Unit { override fun invoke(first: String, second: String, third: String) = viewModel.addFavoritePilot(first, second, third) }
