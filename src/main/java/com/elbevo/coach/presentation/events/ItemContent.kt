/*
 * Renders one selectable country row in a lazy list, reading the country from items by index.
 * Tapping the row or its checkbox calls onToggle with the country's id. The row keeps no selection
 * state of its own: it shows as checked only while the id is in selectedIds. So the caller must
 * update that set and recompose before a toggle shows.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.CountryOption
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen

internal class ItemContent(private val items: List<CountryOption>, private val onToggle: (Int) -> Unit, private val selectedIds: Set<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException here.
        val country = items[index]
        // The whole row toggles the country, not only the checkbox.
        val rowModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable { onToggle(country.id) }
            .padding(horizontal = 8.dp, vertical = 10.dp)

        Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Selection is matched by id, so two countries with the same id show as selected
            // together.
            val selected = country.id in selectedIds
            Checkbox(
                checked = selected,
                onCheckedChange = { onToggle(country.id) },
                colors = CheckboxDefaults.colors(checkedColor = racingGreen),
            )
            // weight(1f) gives the name the remaining width, which pushes the check mark to the
            // row's end.
            Text(text = country.name, color = pitwallWhite, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The check mark repeats the checkbox state visually; its null description leaves it
            // out of accessibility announcements.
            if (country.id in selectedIds) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = racingGreen,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
