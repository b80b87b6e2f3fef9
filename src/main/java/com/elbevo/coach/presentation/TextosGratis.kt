/*
 * Returns the fixed free-edition strings for each AppLanguage: the expired-trial title,
 * explanation and button label, the days-left banner and the no-ads prompt. Each function is a
 * when expression with no else branch, so it must cover every AppLanguage constant, and adding a
 * language stops compilation until every function gets a branch.
 */
package com.elbevo.coach.presentation

import com.elbevo.coach.data.local.AppLanguage

/**
 * Textos da edição grátis, por idioma.
 */
internal object TextosGratis {

    fun titulo(l: AppLanguage): String = when (l) {
        AppLanguage.PT -> "PERÍODO EXPERIMENTAL TERMINADO"
        AppLanguage.EN -> "FREE TRIAL ENDED"
        AppLanguage.ES -> "PERIODO DE PRUEBA TERMINADO"
        AppLanguage.FR -> "PÉRIODE D’ESSAI TERMINÉE"
    }

    fun texto(l: AppLanguage): String = when (l) {
        // The 20-day length is written into each string rather than taken from a parameter, so
        // changing it means editing all four languages.
        AppLanguage.PT -> "Os 20 dias da versão grátis acabaram. Para continuar a ouvir os teus pilotos, instala a versão completa: pagamento único, sem publicidade."
        AppLanguage.EN -> "The 20-day free version has ended. To keep hearing your drivers, get the full version: one-time payment, no ads."
        AppLanguage.ES -> "Los 20 días de la versión gratuita han terminado. Para seguir escuchando a tus pilotos, instala la versión completa: pago único, sin publicidad."
        AppLanguage.FR -> "Les 20 jours de la version gratuite sont terminés. Pour continuer à écouter tes pilotes, installe la version complète : paiement unique, sans publicité."
    }

    fun botao(l: AppLanguage): String = when (l) {
        AppLanguage.PT -> "Ver a versão completa"
        AppLanguage.EN -> "Get the full version"
        AppLanguage.ES -> "Ver la versión completa"
        AppLanguage.FR -> "Voir la version complète"
    }

    /**
     * Only dias == 1 takes the singular form; any other value, including 0 or a negative count,
     * uses the plural, e.g. dias = 0 in EN gives "Free version · 0 days left".
     */
    fun faltam(l: AppLanguage, dias: Int): String = when (l) {
        AppLanguage.PT -> if (dias == 1) "Versão grátis · falta 1 dia" else "Versão grátis · faltam $dias dias"
        AppLanguage.EN -> if (dias == 1) "Free version · 1 day left" else "Free version · $dias days left"
        AppLanguage.ES -> if (dias == 1) "Versión gratuita · queda 1 día" else "Versión gratuita · quedan $dias días"
        AppLanguage.FR -> if (dias == 1) "Version gratuite · 1 jour restant" else "Version gratuite · $dias jours restants"
    }

    fun comprar(l: AppLanguage): String = when (l) {
        AppLanguage.PT -> "Sem anúncios →"
        AppLanguage.EN -> "No ads →"
        AppLanguage.ES -> "Sin anuncios →"
        AppLanguage.FR -> "Sans pub →"
    }
}
