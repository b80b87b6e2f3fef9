/*
 * Shows the team search box as a lazy list item. The field is fully controlled: the text it
 * displays is state.teamSearchQuery, and each edit is only forwarded to setTeamSearchQuery. So
 * typed characters appear only after the view model writes the new query into the state and this
 * item recomposes.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen

/** Campo de busca de equipes. */
internal class TeamSearchField(
    private val viewModel: AdminViewModel,
    private val state: State<AdminUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading through the delegate subscribes this item to the whole AdminUiState, so any new
        // state value recomposes the field, not only query changes.
        val state by state
        // singleLine keeps Enter from adding line breaks to the query. The text stays white
        // whether focused or not, while the border turns from divider colour to green on focus.
        OutlinedTextField(
            value = state.teamSearchQuery,
            onValueChange = viewModel::setTeamSearchQuery,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = pitwallWhite,
                unfocusedTextColor = pitwallWhite,
                focusedBorderColor = racingGreen,
                unfocusedBorderColor = pitwallDivider,
            ),
            shape = RoundedCornerShape(10.dp),
        )
    }
}
