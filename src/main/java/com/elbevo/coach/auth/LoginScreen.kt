/*
 * Renders the sign-in screen from the view model's state flow and sends Google sign-in requests to
 * the view model. The Android version decides between a direct view-model call and an
 * activity-result intent. Results from the intent path come back through the launcher callback
 * into the view model, which updates the same state this screen observes. Once that state reports
 * authenticated, the screen calls onAuthenticated. While the submitting flag is set, both Google
 * buttons are disabled and the sign-in label becomes a spinner.
 */
package com.elbevo.coach.auth

import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.PitwallWhite
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingRed

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onAuthenticated: () -> Unit,
    onBack: () -> Unit
) {
    // Recomposes whenever the view model publishes a new LoginUiState, so every flag below
    // reflects the latest value.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Any result code other than RESULT_OK, such as a cancelled picker, is dropped here, so the
    // view model never hears of it and no error line appears.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.onLegacySignInResult(result.data)
        }
    }

    // Keyed on the flag, so the callback fires once each time authenticated turns true rather than
    // on every recomposition; a change back to false runs the effect but does nothing.
    LaunchedEffect(state.authenticated) {
        if (state.authenticated) onAuthenticated()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PitwallBlack)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            t("nav.conta"),
            color = RacingGreen,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            t("login.entrar_pitwall_coach"),
            color = PitwallWhite,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            t("login.necessario_para_sessoes_partilhadas_inte"),
            color = PitwallGray,
            fontSize = 14.sp
        )

        // Shown only while error is non-null; clearing it in the state removes the line.
        state.error?.let {
            Text(it, color = RacingRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        if (viewModel.googleAvailable) {
            // The version is checked at click time: Android 14 (UPSIDE_DOWN_CAKE) and later call
            // the view model directly, while older versions launch an intent and answer through
            // the launcher above.
            Button(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        viewModel.signIn(context)
                    } else {
                        launcher.launch(viewModel.getLegacySignInIntent(context))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.submitting,
                colors = ButtonDefaults.buttonColors(containerColor = RacingGreen, contentColor = PitwallBlack)
            ) {
                // The button is disabled in this same state, so the spinner cannot trigger a
                // second request.
                if (state.submitting) {
                    CircularProgressIndicator()
                } else {
                    Text(t("login.entrar_com_google"), fontWeight = FontWeight.Black)
                }
            }

            // Shares the submitting guard with the sign-in button, so a sign-out cannot start
            // mid-request.
            OutlinedButton(
                onClick = { viewModel.signOut(context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.submitting,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PitwallWhite)
            ) {
                Text(t("login.trocar_conta_google"), fontWeight = FontWeight.Black)
            }
        } else {
            // Without Google support, a disabled button with an empty handler keeps the layout,
            // and the hint below replaces the working actions.
            OutlinedButton(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false
            ) {
                Text(t("login.google_indisponivel"), fontWeight = FontWeight.Black)
            }
            Text(
                t("login.define_google_web_client_local"),
                color = PitwallGray,
                fontSize = 12.sp
            )
        }

        // Unlike the Google buttons, this stays enabled while submitting, so the user can always
        // leave.
        TextButton(
            onClick = onBack,
            colors = ButtonDefaults.textButtonColors(contentColor = PitwallGray)
        ) {
            Text(t("busca.cancelar"), fontWeight = FontWeight.Black)
        }
    }
}
