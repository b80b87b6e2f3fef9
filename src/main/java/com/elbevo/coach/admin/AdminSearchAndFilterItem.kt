/*
 * Renders the admin user-list controls as one lazy-list item: a search field and a row of filter
 * chips. Both read the current query and filter from the shared AdminUiState and send every edit
 * straight to AdminViewModel, so the view model owns the values and this item only shows them.
 * Because Render reads state.value while composing, Compose recomposes it whenever that state
 * changes.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallRed
import com.elbevo.coach.presentation.theme.pitwallTextMuted
import com.elbevo.coach.presentation.theme.pitwallTextSub
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen

/**
 * Keeps the view model and the UI state given by its owner; Render can only be called inside a
 * LazyItemScope, such as an item block of a lazy list.
 */
internal class AdminSearchAndFilterItem(
  private val viewModel: AdminViewModel,
  private val state: State<AdminUiState>,
) {
  @Composable
  fun LazyItemScope.Render() {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      // The field shows only what the view model holds, so a keystroke appears only after
      // setUserSearchQuery updates the state and it flows back in.
      OutlinedTextField(
          value = state.value.userSearchQuery,
          onValueChange = remember(viewModel) { viewModel::setUserSearchQuery },
          modifier = Modifier.fillMaxWidth(),
          placeholder = {
            Text(
                "Search by name or email…",
                style = MaterialTheme.typography.bodySmall,
                color = pitwallTextMuted,
            )
          },
          leadingIcon = {
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
                tint = pitwallTextMuted,
                modifier = Modifier.size(18.dp),
            )
          },
          singleLine = true,
          shape = RoundedCornerShape(10.dp),
          colors =
              OutlinedTextFieldDefaults.colors(
                  focusedTextColor = pitwallWhite,
                  unfocusedTextColor = pitwallWhite,
                  focusedBorderColor = racingGreen,
                  unfocusedBorderColor = pitwallDivider,
              ),
      )

      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
      ) {
        // One chip per UserFilter entry, in declaration order, so adding an enum entry adds a chip
        // here.
        UserFilter.entries.forEach { f ->
          val selected = state.value.userFilter == f
          Surface(
              modifier = Modifier.clickable { viewModel.setUserFilter(f) },
              shape = RoundedCornerShape(8.dp),
              color = if (selected) racingGreen else pitwallCardElevated,
          ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
              // Only BANNED gets a block icon, tinted red, or black when selected so it stands out
              // on the green fill.
              if (f == UserFilter.BANNED) {
                Icon(
                    imageVector = Icons.Filled.Block,
                    contentDescription = null,
                    tint = if (selected) pitwallBlack else pitwallRed,
                    modifier = Modifier.size(11.dp),
                )
              } else {
                // Every other chip gets an empty 6dp box in the icon's place, so its label still
                // starts after a gap, though a smaller one than the 11dp icon.
                Box(
                    modifier =
                        Modifier.size(6.dp),
                )
              }
              // The label is the enum name with underscores turned into spaces, so a name like A_B
              // shows as "A B".
              Text(
                  f.name.replace('_', ' '),
                  style = MaterialTheme.typography.labelSmall,
                  color =
                      when {
                        // Order matters: selected is checked first, so a selected BANNED chip gets
                        // black text instead of red.
                        selected -> pitwallBlack
                        f == UserFilter.BANNED -> pitwallRed
                        else -> pitwallTextSub
                      },
              )
            }
          }
        }
      }
    }
  }
}
