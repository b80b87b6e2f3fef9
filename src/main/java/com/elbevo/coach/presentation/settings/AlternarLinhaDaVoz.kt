package com.elbevo.coach.presentation.settings

import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.SettingsRepository

/**
 * Liga/desliga uma linha da voz. Linhas fixas não mudam; nas demais a alteração
 * é aplicada sobre a configuração atual e depois empurrada para a nuvem.
 */
private suspend fun SettingsViewModel.alternarLinhaDaVoz(linha: LinhaDaVoz, ligada: Boolean) {
    // Fixed lines return before any write, so nothing is pushed.
    if (linha.fixa) return
    // The change is applied to the settings read at this moment.
    linha.aplicar(repository, ligada, repository.currentSettings())
    pushCloud()
}
