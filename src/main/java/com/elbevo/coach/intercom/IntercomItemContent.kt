/*
 * Renders the intercom controls inside a lazy list item: either an incoming-audio monitor card or
 * a mic toggle, followed by a Join or Leave button. The constructor takes plain connection flags,
 * the view model, State holders for the form and intercom, a context and a permission launcher.
 * invoke reads those State values during composition to pick each branch. Clicks go back to the
 * view model: the mic toggle calls setMicEnabled, Leave calls leave, and Join goes through
 * requestMicThenJoin with the current form value, context and launcher.
 */
package com.elbevo.coach.intercom

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed

/**
 * Holds no state of its own. The three connection flags are plain Booleans fixed at construction,
 * so changing them needs a new instance. formState and intercomState are State holders read inside
 * invoke, so their changes reach the UI through recomposition.
 */
internal class IntercomItemContent(
    private val isConnected: Boolean,
    private val viewModel: IntercomViewModel,
    private val isConnecting: Boolean,
    private val isReconnecting: Boolean,
    private val formState: State<IntercomFormState>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val intercomState: State<IntercomState>,
) {
    /**
     * Stacks the audio section above the connection button, 10 dp apart.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // ── Communication + Join/Leave ────────────────────────────────────
            val isBroadcastRole = formState.value.role == IntercomRole.AUDIENCE
                || !intercomState.value.canPublishAudio
            // The listener-only layout is chosen when the form role is AUDIENCE or publishing is
            // not permitted; for example, a non-audience role with canPublishAudio false still
            // gets the monitor rather than a mic button.
            if (isBroadcastRole) {
                // Non-communication role: show incoming audio monitor.
                val isAudioActive = intercomState.value.isReceivingAudio
                    || intercomState.value.incomingAudioLevel > 0.05f
                // Audio counts as active when the state reports incoming audio or the level
                // exceeds 0.05. A level of 0.03 with isReceivingAudio false gives the plain card,
                // the dim muted icon and no green border.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (isAudioActive)
                                Modifier.border(1.5.dp, racingGreen, RoundedCornerShape(14.dp))
                            else Modifier
                        ),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isAudioActive) pitwallCardElevated else pitwallCard,
                    ),
                ) {
                    // The monitor below is driven by isConnected and the raw intercom fields, not
                    // by the card's activity check, so the two can disagree.
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = if (isAudioActive) "🔊" else "🔇",
                                fontSize = 18.sp,
                                color = if (isAudioActive) racingGreen else pitwallDimGray,
                            )
                            Text(
                                text = "Audio in",
                                style = MaterialTheme.typography.labelLarge.copy(
                                    fontWeight = FontWeight.Bold,
                                ),
                                color = Color.White,
                            )
                        }
                        // Audio receive monitor
                        AudioReceiveMonitor(
                            isActive = isConnected,
                            incomingAudioLevel = intercomState.value.incomingAudioLevel,
                            isReceivingAudio = intercomState.value.isReceivingAudio,
                            hasPresence = intercomState.value.hasPresence,
                            engineError = intercomState.value.engineError,
                        )
                    }
                }
            } else {
                // Mic is live only when enabled and publishing is allowed.
                val micOn = intercomState.value.micEnabled && intercomState.value.canPublishAudio
                // Joined and able to publish: enables the mic button.
                val joined = isConnected && intercomState.value.canPublishAudio
                // canPublishAudio is already true in this branch, so micOn follows micEnabled and
                // the button is enabled exactly when isConnected; while disabled, it shows the dim
                // colors whatever micOn is.
                Button(
                    onClick = remember(viewModel, micOn) {
                        {
                            // micOn is a remember key, so the lambda is rebuilt on every toggle.
                            // Without that key, the captured value would go stale and every click
                            // would request the same state.
                            viewModel.setMicEnabled(!micOn)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp),
                    enabled = joined,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (micOn) racingGreen else pitwallCardElevated,
                        contentColor = if (micOn) pitwallBlack else Color.White,
                        disabledContainerColor = pitwallCardElevated,
                        disabledContentColor = pitwallDimGray,
                    ),
                ) {
                    IntercomButtonLabel(micEnabled = micOn)
                }
            }

            // Leave is offered while connecting or reconnecting as well as once connected, so Join
            // appears only when all three flags are false.
            if (isConnected || isConnecting || isReconnecting) {
                // The leave lambda captures only viewModel, so keying on it alone keeps one
                // instance across recompositions.
                Button(
                    onClick = remember(viewModel) { { viewModel.leave() } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = racingRed,
                        contentColor = Color.White,
                    ),
                ) {
                    IntercomLeaveLabel()
                }
            } else {
                // Disabled while formState.value.loading is true; reading it here recomposes the
                // button when loading changes.
                Button(
                    onClick = remember(formState, viewModel, context, permissionLauncher) {
                        {
                            // The key is the formState holder, not its value, so the lambda
                            // survives form edits yet reads formState.value at click time and
                            // passes the latest form.
                            requestMicThenJoin(viewModel, permissionLauncher, formState.value, context)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !formState.value.loading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = racingGreen,
                        contentColor = pitwallBlack,
                    ),
                ) {
                    // The label receives the State holder, not a snapshot of its value.
                    IntercomJoinLabel(formState = formState)
                }
            }
        }
    }
}
