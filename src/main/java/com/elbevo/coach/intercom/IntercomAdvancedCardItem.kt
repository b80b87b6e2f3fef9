/*
 * Draws a collapsible settings card for a lazy list that edits the intercom connection form
 * through IntercomViewModel. Every value shown is read from the settings State, and every edit is
 * sent to the view model through one of the setter callback classes. A field or the switch
 * therefore changes on screen only after the view model writes a new form state. The show/hide
 * flag is local UI state kept in this composable and never reaches the view model.
 */
package com.elbevo.coach.intercom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingGreen

class IntercomAdvancedCardItem(
    private val viewModel: IntercomViewModel,
    private val settings: State<IntercomFormState>
) {

    @Composable
    fun LazyItemScope.Item() {

        // Starts collapsed. It uses plain remember rather than rememberSaveable, so the flag
        // resets to collapsed when the item leaves composition, such as when it scrolls out of the
        // lazy list, or on a configuration change.
        val expandedState = remember { mutableStateOf(false) }

        Card(

            shape = RoundedCornerShape(10.dp),

            colors = CardDefaults.cardColors(
                containerColor = pitwallCard
            )

        ) {

            Column(

                modifier = Modifier

                    .fillMaxWidth()

                    .padding(12.dp),

                verticalArrangement = Arrangement.spacedBy(10.dp)

            ) {

                Row(

                    modifier = Modifier
                        .fillMaxWidth(),

                    verticalAlignment =
                        Alignment.CenterVertically
                ) {

                // weight(1f) gives the title the spare width, so the toggle button sits at the
                // right end of the row.
                Text(

                    text = "Settings",

                    modifier = Modifier.weight(1f),

                    color = pitwallGray,

                    fontSize = 11.sp,

                    fontWeight = FontWeight.Bold,

                    letterSpacing = 1.sp

                )

                    // Flips only the local flag and sends nothing to the view model. The label
                    // reads SHOW while collapsed and HIDE while expanded.
                    TextButton(
                        onClick = {
                            expandedState.value =
                                !expandedState.value
                        }
                    ) {
                        Text(
                            text = if (expandedState.value)
                                "HIDE" else "SHOW",
                            color = racingGreen,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }

                }

                // While collapsed, the four fields and the switch are not composed at all, so they
                // are not shown and hold no state until expanded again.
                if (expandedState.value) {

                    // Each field shows the current settings.value and forwards keystrokes to the
                    // view model. The text only updates when the view model stores a new form
                    // state, so a setter that does not store the input leaves the field unchanged.
                    IntercomTextField(

                        value = settings.value.url,

                        onValueChange = UrlSetter(viewModel),

                        label = "URL",

                        placeholder = "wss://..."

                    )

                    IntercomTextField(

                        value = settings.value.token,

                        onValueChange = TokenSetter(viewModel),

                        label = "TOKEN"

                    )

                    IntercomTextField(

                        value = settings.value.name,

                        onValueChange = NameSetter(viewModel),

                        label = "NAME"

                    )

                    // selectedSessionId may be null, and orEmpty then shows an empty field. The
                    // setter takes a String, so clearing the field sends an empty string to
                    // setSelectedSession, not null.
                    IntercomTextField(

                        value = settings.value.selectedSessionId.orEmpty(),

                        onValueChange = SelectedSessionSetter(viewModel),

                        label = "SESSION"

                    )

                    // This row uses the same layout as the header: weight(1f) on the label pushes
                    // the switch to the right edge.
                    Row(

                        modifier = Modifier
                            .fillMaxWidth(),

                        verticalAlignment =
                            Alignment.CenterVertically
                    ) {

                    Text(

                        "ADVANCED MODE",

                        modifier = Modifier.weight(1f),

                        color = Color.White,

                        fontSize = 12.sp,

                        fontWeight = FontWeight.ExtraBold

                    )

                        // The checked position is read from settings.value.advancedMode, and
                        // changes go through setAdvancedMode. The switch only moves once
                        // settings.value.advancedMode changes.
                        Switch(

                            checked =
                                settings.value.advancedMode,

                            onCheckedChange =
                                AdvancedModeSetter(viewModel)

                        )

                    }

                }

            }

        }

    }

}
