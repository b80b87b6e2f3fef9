package com.elbevo.coach.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t

// Label of the account refresh button; changes while the account is loading.
internal fun accountUpdateLabel(
    account: AccountUiState
): @Composable RowScope.() -> Unit = {
    Text(t(if (account.loading) "definicoes.a_actualizar" else "definicoes.actualizar"), fontSize = 12.sp)
}
