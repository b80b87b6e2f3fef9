/*
 * Shows a session invite as a card with a scannable QR code and its plain code, and lets the user
 * share, copy or dismiss it. The composable picks the link to encode and builds the QR bitmap once
 * per invite code through QrGenerator. It then stacks a title, the QR image, the code, a role
 * hint, an optional validity note and a row of actions. Sharing and copying use the composition's
 * Android context, and closing is left to the caller's onClose.
 */
package com.elbevo.coach.qr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.session.InviteResponse
import com.elbevo.coach.session.RaceSessionRole

/**
 * QR Code Invite Card — gera QR de convite pra entrar num RaceSession específico.
 *
 * Usage:
 *   QrInviteCard(
 *       invite = InviteResponse,
 *       sessionName = "Monad Setúbal – Dry 19 Maio",
 *       role = RaceSessionRole.DRIVER,
 *       onClose = ...
 *   )
 */

@Composable
fun QrInviteCard(
    invite: InviteResponse,
    sessionName: String,
    role: RaceSessionRole,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val url = invite.url.takeIf { !it.isNullOrBlank() } ?: "pitwall://invites/${invite.code}"
    // The cached bitmap is keyed on invite.code alone and is rebuilt only when the code changes.
    // The image below scales it into a 200 dp box.
    val bitmap = remember(invite.code) { QrGenerator.bitmap(url, 640) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCardElevated),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                t("qr.convite_equipa"),
                color = racingGreen, fontSize = 11.sp, fontWeight = FontWeight.Black,
            )
            // The white surface and the image's 10 dp padding give the dark modules a light
            // margin, which makes the code easier to scan.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color.White, // QR ótimo em fundo branco
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = t("qr.code_convite_para_sessao", sessionName),
                    modifier = Modifier
                        .padding(10.dp)
                        .size(200.dp),
                )
            }
            Text(
                invite.code,
                color = racingAmber, fontSize = 26.sp, fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
            // The role enum name is lowercased for display, so DRIVER reads as driver.
            Text(
                t("qr.quem_ler_usar_codigo_entra", role.name.lowercase()),
                color = pitwallWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
            // The note appears only when expiresAt is non-null. The label itself is fixed and does
            // not read the expiry value.
            invite.expiresAt?.let {
                Text(
                    t("qr.valido_por_24h"),
                    color = pitwallGray, fontSize = 11.sp,
                )
            }
            // The share and copy buttons each take weight 1f and split the free width equally. The
            // close button has no weight and keeps its natural width.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = {
                        // Partilha via share intent (WhatsApp, email, etc.)
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The message carries both the link and the raw code, so a recipient
                            // can open the link or type the code by hand.
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "Entra na minha sessão do Pitwall Coach ($sessionName) como ${role.name.lowercase()}:\n$url\n\nCódigo: ${invite.code}"
                            )
                        }
                        context.startActivity(Intent.createChooser(intent, "Partilhar convite"))
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = racingGreen, contentColor = Color.Black),
                ) { Text(t("qr.partilhar")) }
                // Only the code goes to the clipboard, not the link. The short toast confirms the
                // copy, since the clipboard change is otherwise invisible.
                OutlinedButton(
                    onClick = {
                        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cb.setPrimaryClip(ClipData.newPlainText("Código Pitwall", invite.code))
                        Toast.makeText(context, "Código copiado", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(t("invite.copiar")) }
                // Closing does nothing here except call the caller's handler. Hiding the card is
                // the caller's job.
                TextButton(
                    onClick = onClose,
                ) { Text(t("qr.fechar")) }
            }
        }
    }
}
