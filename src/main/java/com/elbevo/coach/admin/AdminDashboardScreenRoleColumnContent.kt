/*
 * Renders a form column for typing an email and picking one team role. Both values are written
 * straight into two MutableState holders that the caller supplies. The caller owns and reads these
 * values; this class only shows them and updates them on input. Role chips come from a fixed list,
 * and the chip whose key equals the selected state is highlighted.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingGreen

class AdminDashboardScreenRoleColumnContent(
    private val emailInputState: MutableState<String>,
    private val selectedRoleState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(t("admin.introduz_mail_utilizador_registado"), color = pitwallGray, fontSize = 12.sp)
        // Each keystroke replaces the whole email value with no trimming or validation, so the
        // caller receives the raw text.
        OutlinedTextField(
            value = emailInputState.value,
            onValueChange = { emailInputState.value = it },
            placeholder = { Text(t("admin.email_exemplo_com")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Text(t("admin.papel_equipa"), color = pitwallGray, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Each pair maps the stored role key to its shown label, and two labels are literal
            // text. If the selected value is outside these five keys, no chip is highlighted.
            val roles = listOf(
                "pilot" to t("equipa.papel_piloto"),
                "coach" to "Coach",
                "mechanic" to t("equipa.papel_mecanico"),
                "spotter" to t("equipa.papel_spotter"),
                "audience" to "Audiência"
            )
            roles.forEach { (role, label) ->
                val isSelected = selectedRoleState.value == role
                // Tapping a chip stores its key. For example, tapping mechanic sets the state to
                // "mechanic", which turns that chip green and the previous chip back to the card
                // colour.
                Surface(
                    modifier = Modifier.clickable { selectedRoleState.value = role },
                    shape = RoundedCornerShape(6.dp),
                    color = if (isSelected) racingGreen else pitwallCardElevated
                ) {
                    Text(
                        text = label,
                        fontSize = 9.sp, lineHeight = 10.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isSelected) Color.Black else Color.White,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
    }
}
