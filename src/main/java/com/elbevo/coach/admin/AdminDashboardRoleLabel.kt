package com.elbevo.coach.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallWhite

/**
 * Label de uma opção de role no seletor role do diálogo adicionar membro.
 * Texto preto se seleccionado, branco caso contrário.
 */
internal class AdminDashboardRoleLabel(
    private val isSel: Boolean,
    private val roleLabel: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the colour depends on isSel. Size, weight and padding stay fixed, so a label takes
        // the same space whether selected or not.
        Text(roleLabel, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = if (isSel) pitwallBlack else pitwallWhite, modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp))
    }

}
