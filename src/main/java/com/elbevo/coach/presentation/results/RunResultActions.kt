/*
 * Draws two text buttons in the caller's row: one opens the run's image link and one opens its PDF
 * link. Each link is read from the view model when the button is clicked. Each click handler is
 * remembered per view model and context. A null link makes the click do nothing.
 */
package com.elbevo.coach.presentation.results

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.RunResultActions(viewModel: RunResultViewModel, context: Context) {
    // The view model and context are the keys, so the same handler instance is reused across
    // recompositions until one of them changes.
    val openImage = remember(viewModel, context) {
        {
            viewModel.imageUrl()?.let { it.openUrl(context) }
            // Ending on Unit gives the lambda the type () -> Unit that onClick needs, whatever let
            // returns.
            Unit
        }
    }
    TextButton(onClick = openImage) {
        Icon(Icons.Default.Image, contentDescription = null,
            modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        // The label content comes from lambda_2, which is called with this row scope as its
        // receiver.
        ComposableSingletons.RunResultScreenLambdas.lambda_2(this)
    }
    val openPdf = remember(viewModel, context) {
        {
            viewModel.pdfUrl()?.let { it.openUrl(context) }
            Unit
        }
    }
    TextButton(onClick = openPdf) {
        Icon(Icons.Default.PictureAsPdf, contentDescription = null,
            modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        ComposableSingletons.RunResultScreenLambdas.lambda_3(this)
    }
}
