package com.elbevo.coach.i18n

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.SettingsRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A mesma leitura dos textos, para quem não é ecrã.
 *
 * A língua fica em cache aqui e é atualizada a partir das definições.
 */
@Singleton
class TextosDeFora @Inject constructor(
    private val settingsRepository: SettingsRepository,
) {
    /**
     * Written on a Dispatchers.Default thread and read from any caller's thread.
     */
    @Volatile
    private var lingua: AppLanguage = AppLanguage.PT

    init {
        // This scope is never cancelled; it lives as long as the singleton. Until the first
        // setting arrives, Portuguese is used.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            settingsRepository.settings
                .map { it.language }
                .distinctUntilChanged()
                .collect { lingua = it }
        }
    }

    operator fun invoke(chave: String, vararg args: Any?): String =
        Textos.get(lingua, chave, *args)

    /** Língua atual em cache. */
    fun lingua(): AppLanguage = lingua
}
