/*
 * Renders one suggestion per index as a rounded card with two lines. The first line shows the
 * suggestion text. The second is a dim metadata line that joins author, context, app version and
 * trimmed timestamp. The items list is untyped, so each element is cast when its index is drawn.
 */
package com.elbevo.coach.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallWhite

// Items content of the suggestions LazyColumn: one card per index.
internal class SuggestionItemContent(
  private val items: kotlin.collections.List<*>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
      // Throws ClassCastException if the element at this index is not a SuggestionItem.
      val item = items[index] as SuggestionItem
      Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
          .background(pitwallCard).padding(all = 12.dp),
          verticalArrangement = Arrangement.spacedBy(space = 4.dp),
          horizontalAlignment = Alignment.Start) {
        Text(text = item.text, color = pitwallWhite, fontSize = 13.sp)
        // The author falls back from displayName to email and then to the literal placeholder, so
        // it is never null.
        val author = if (item.displayName != null) {
          item.displayName
        } else {
          if (item.email != null) {
            item.email
          } else {
            "anónimo"
          }
        }
        val context = item.context
        val appVersion = item.appVersion
        // Timestamp trimmed to minutes, with the ISO 'T' separator shown as a space
        val createdAt = item.createdAt.take(16).replace('T', ' ')
        // listOfNotNull drops each blank field turned into null above, so no separator is doubled.
        // For example, author Ana, a blank context, appVersion 2.1 and a blank createdAt give "Ana
        // · v2.1".
        val parts = listOfNotNull<Any>(author,
            (if (context.isBlank()) {
              null
            } else {
              context
            }),
            (if (appVersion.isBlank()) {
              null
            } else {
              "v" + appVersion
            }),
            (if (createdAt.isBlank()) {
              null
            } else {
              createdAt
            }))
        Text(text = parts.joinToString(" · "), color = pitwallDimGray, fontSize = 10.sp)
      }
  }
}
