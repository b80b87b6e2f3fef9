/*
 * Holds the run result screen's fixed composable lambdas as fields of nested objects, so each
 * lambda instance is created once and the same one is reused wherever it is referenced.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.racingGreen

object ComposableSingletons {

    // Not "RunResultScreenKt": the Compose compiler generates ComposableSingletons$RunResultScreenKt
    // for the lambdas of RunResultScreen.kt, and the two JVM names would clash.
    object RunResultScreenLambdas {

        /**
         * The content description is looked up through t each time this lambda composes, not once
         * when the field is initialised.
         */
        internal val lambda_1: @Composable () -> Unit = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("campeonato.voltar"))
        }

        /**
         * The RowScope receiver means this lambda can only be invoked inside a Row-scoped content
         * slot.
         */
        internal val lambda_2: @Composable RowScope.() -> Unit = @Composable {
            Text(t("resultados.png"), color = racingGreen, fontWeight = FontWeight.Bold)
        }

        internal val lambda_3: @Composable RowScope.() -> Unit = @Composable {
            Text(t("resultados.pdf"), color = racingGreen, fontWeight = FontWeight.Bold)
        }

        /**
         * Unlike the two label lambdas, this one has no receiver, so it fits plain content slots.
         */
        internal val lambda_4: @Composable () -> Unit = @Composable {
            HorizontalDivider(color = pitwallDivider)
        }
    }
}
