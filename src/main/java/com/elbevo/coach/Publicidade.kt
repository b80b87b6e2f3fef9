/*
 * Stand-in for the ad service: no ad SDK is built in. The banner is a plain placeholder box, shown
 * only in the free edition with a banner id set (BuildConfig.ADMOB_FAIXA).
 */
package com.elbevo.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object Publicidade {
    val activa: Boolean get() = BuildConfig.GRATIS && BuildConfig.ADMOB_FAIXA.isNotEmpty()

    @Composable
    fun Faixa(modifier: Modifier) {
        Box(modifier.height(50.dp).background(Color(0xFF37474F)), contentAlignment = Alignment.Center) {
            Text("AD", color = Color.White)
        }
    }
}
