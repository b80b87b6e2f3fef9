/*
 * Lists an organizer's championships, one white 13 sp Text per entry with 3 dp vertical padding,
 * inside the column it is invoked in.
 */
package com.elbevo.coach.presentation.organizers

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.OrganizerDetail
import com.elbevo.coach.presentation.theme.pitwallWhite

/**
 * OrganizerChampionshipsItem creates this and calls invoke directly with DetailCard's column
 * scope.
 */
internal class OrganizerChampionshipsContent(
    private val detail: OrganizerDetail
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Entries show in list order, duplicates included; an empty list draws no lines.
        detail.championships.forEach { championship ->
            Text(
                text = championship,
                modifier = Modifier.padding(vertical = 3.dp),
                color = pitwallWhite,
                fontSize = 13.sp
            )
        }
    }
}
