/*
 * Posts the team's two system notifications, one for a newly generated invite code and one for a
 * change to the race alerts, on one high-importance channel whose labels come from the
 * TextosDeFora translator. Each notify method first calls ensureChannel, then wraps a MainActivity
 * launch intent in a PendingIntent, builds the notification with NotificationCompat and posts it
 * under a fixed ID. Because the IDs are constants, a later invite or alert update replaces the
 * earlier one of the same kind instead of stacking.
 */
package com.elbevo.coach.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.elbevo.coach.MainActivity
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.session.RaceSessionRole

object TeamNotificationHelper {
    const val CHANNEL_ID = "pitwall_team_invites"
    /**
     * Serves as both the notification ID and the PendingIntent request code, so the invite and the
     * alert update keep separate tap targets.
     */
    private const val NOTIFICATION_ID_INVITE = 9001
    private const val NOTIFICATION_ID_ALERT_UPDATE = 9002

    /**
     * Creating a channel whose ID already exists adds no second channel; Android only refreshes
     * its name and description, so calling this before each notification keeps the labels in the
     * current language.
     */
    fun ensureChannel(context: Context, textosDeFora: TextosDeFora) {
        val name = textosDeFora("notificacao.convites_alertas_equipa")
        val description = textosDeFora("notificacao.notificacoes_convites_para_equipa_altera")
        val channel = NotificationChannel(
            CHANNEL_ID,
            name,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            this.description = description
            enableVibration(true)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    fun notifyInviteCreated(
        context: Context,
        teamName: String,
        role: RaceSessionRole,
        code: String,
        textosDeFora: TextosDeFora
    ) {
        ensureChannel(context, textosDeFora)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // FLAG_UPDATE_CURRENT below replaces this extra on an existing PendingIntent, so a tap
            // delivers the newest invite code.
            putExtra("prefilled_invite_code", code)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID_INVITE,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // role.chave is itself a translation key, resolved before substitution; the collapsed text
        // shows role and code, while the expanded text also names the team.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(textosDeFora("notificacao.convite_equipa", teamName))
            .setContentText(
                textosDeFora("notificacao.convite_gerado_para_codigo", textosDeFora(role.chave), code)
            )
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    textosDeFora(
                        "notificacao.convite_gerado_para_equipa_como",
                        teamName,
                        textosDeFora(role.chave),
                        code
                    )
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID_INVITE, notification)
    }

    fun notifyAlertsUpdated(
        context: Context,
        teamName: String,
        updatedByRole: String,
        updatedByName: String,
        textosDeFora: TextosDeFora
    ) {
        ensureChannel(context, textosDeFora)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The separate request code matters because Intent equality ignores extras, so both launch
        // intents would otherwise share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID_ALERT_UPDATE,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // updatedByRole is substituted as given, not translated, and the expanded text leaves out
        // the team name.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle(textosDeFora("notificacao.alertas_corrida_actualizados"))
            .setContentText(
                textosDeFora(
                    "notificacao.actualizou_estrategia_alertas_para",
                    updatedByRole,
                    updatedByName,
                    teamName
                )
            )
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    textosDeFora(
                        "notificacao.estrategia_alertas_sincronizada_tempo_re",
                        updatedByRole,
                        updatedByName
                    )
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID_ALERT_UPDATE, notification)
    }
}
