/*
 * Draws the system overview block of the admin list: a small, bold, letter-spaced green label, a 6
 * dp gap, then the KPI grid. All data comes from the AdminUiState held in the injected State.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.racingGreen

/** Seção de visão geral do sistema — grade de KPIs. */
internal class KpiSection(private val state: State<AdminUiState>) {
    @Composable
    fun LazyItemScope.Content() {
        // The delegate reads State.value inside this composable, so a new state value recomposes
        // the section. The local name shadows the field.
        val state by state
        // The label is looked up through t by key, so its wording depends on the translation
        // tables.
        Text(
            text = t("admin.vis_geral_sistema"),
            fontSize  = 10.sp,
            fontWeight = FontWeight.Bold,
            color     = racingGreen,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.height(6.dp))
        // The grid shows only state.dashboard.kpis and is redrawn when that data changes.
        KpiGrid(state.dashboard.kpis)
    }
}
