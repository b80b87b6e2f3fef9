/*
 * Shows each contact string of an OrganizerDetail as its own white 13 sp Text line, padded 3 dp
 * vertically.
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
 * OrganizerContactsItem invokes this straight away inside DetailCard's content, passing that
 * column's scope.
 */
internal class OrganizerContactsContent(
    private val detail: OrganizerDetail
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Lines follow the list's order, one per entry, so an empty contacts list adds nothing
        // below the title.
        detail.contacts.forEach { contact ->
            Text(
                text = contact,
                modifier = Modifier.padding(vertical = 3.dp),
                color = pitwallWhite,
                fontSize = 13.sp
            )
        }
    }
}
