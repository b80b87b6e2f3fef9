package com.elbevo.coach

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The free edition's trial: it counts from the first start on this device. Only the free edition
 * (BuildConfig.GRATIS) asks it.
 */
object Experimentacao {
    const val DIAS = 20
    private const val DIA_MS = 24L * 60 * 60 * 1000

    /** Days of the trial still left; 0 or less once it ended. */
    fun diasRestantes(context: Context): Int {
        val prefs = context.getSharedPreferences("experimentacao", Context.MODE_PRIVATE)
        val inicio = prefs.getLong("inicio", 0L).takeIf { it > 0 }
            ?: System.currentTimeMillis().also { prefs.edit().putLong("inicio", it).apply() }
        return DIAS - ((System.currentTimeMillis() - inicio) / DIA_MS).toInt()
    }

    /** Opens the full edition's store page. */
    fun abrirVersaoCompleta(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elbevo.coach"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
