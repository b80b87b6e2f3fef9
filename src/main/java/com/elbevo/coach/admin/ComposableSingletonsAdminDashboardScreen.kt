package com.elbevo.coach.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallGray

/** The fixed button contents and field labels that the admin dialog pieces share. */
internal object ComposableSingletonsAdminDashboardScreen {
    /** Create-team dialog: cancel. */
    val lambda16: @Composable RowScope.() -> Unit = { Text(t("comum.cancelar"), color = PitwallGray) }

    /** Create-team dialog labels: team name, pilot name, owner e-mail, ElbeVo event. */
    val lambda18: @Composable () -> Unit = { Text(t("admin.nome_equipa_drako_racing")) }
    val lambda19: @Composable () -> Unit = { Text(t("admin.nome_piloto")) }
    val lambda20: @Composable () -> Unit = { Text(t("admin.email_piloto_dono_opcional")) }
    val lambda21: @Composable () -> Unit = { Text(t("admin.evento_elbevo_opcional")) }

    /** Edit-team dialog: save and cancel. */
    val lambda22: @Composable RowScope.() -> Unit = { Text(t("admin.guardar_alteracoes")) }
    val lambda23: @Composable RowScope.() -> Unit = { Text(t("comum.cancelar"), color = PitwallGray) }
}
