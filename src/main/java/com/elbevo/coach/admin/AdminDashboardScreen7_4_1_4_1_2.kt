/*
 * Draws the text inside one status chip: the given label in bold 11 sp, padded 8 dp horizontally
 * and 4 dp vertically.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallWhite

// Label of a status chip; dark text when the chip is selected.
internal class AdminDashboardScreen7_4_1_4_1_2(
    private val isSel: Boolean,
    private val stLabel: String,
) {
    @Composable
    operator fun invoke() {
        // isSel picks the text colour: PitwallBlack when it is true and PitwallWhite otherwise.
        // The chip background is not set here.
        Text(
            text = stLabel,
            color = if (isSel) PitwallBlack else PitwallWhite,
            fontSize = 11.sp,
            fontWeight = FontWeight.Companion.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
