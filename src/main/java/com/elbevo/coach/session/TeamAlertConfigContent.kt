package com.elbevo.coach.session

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.racingAmber

internal class TeamAlertConfigContent(
    private val config: TeamAlertConfig
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null role, name or time is passed as an empty string, so the translated line always
        // gets role, name and time as its three arguments.
        Text(
            "${t("equipa.ltima_alteracao_por", config.lastUpdatedByRole.orEmpty(), config.lastUpdatedByName.orEmpty(), config.lastUpdatedAt.orEmpty())}",
            color = racingAmber,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
