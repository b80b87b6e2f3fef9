/*
 * Shows one pilot's recorded laps as a list and highlights the fastest one. The top bar lets the
 * user toggle the pilot as a favorite, jump to the coach, and export the laps to a shared PDF.
 * Laps and favorites come from view model flows collected as Compose state, so every emission
 * re-renders the list, the star and the export button. Favorite and coach actions go to the view
 * model, while exportToPdf builds the PDF itself, writes it to the cache directory and hands it to
 * a share chooser through FileProvider.
 */
package com.elbevo.coach.presentation.history

import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallGreen
import com.elbevo.coach.presentation.theme.pitwallSilver
import com.elbevo.coach.presentation.theme.pitwallWhite
import java.io.File
import java.io.FileOutputStream

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are experimental Material 3 API.
 * The laps shown are whatever viewModel.laps holds: pilotName is displayed and passed on, but it
 * does not filter the list here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    pilotName: String,
    viewModel: HistoryViewModel,
    onBack: () -> Unit,
) {
    // Each new emission from these flows recomposes the screen, updating the list, the star icon
    // and whether the export button appears.
    val laps by viewModel.laps.collectAsState()
    val favoritePilots by viewModel.favoritePilots.collectAsState()
    val context = LocalContext.current
    // Only pilotName is trimmed before a case-insensitive comparison; the stored name is not. So "
    // Pilot " matches a favorite named "pilot", but a favorite saved as "Pilot " would not. Blank
    // names never match.
    val isFavorite = favoritePilots.any { !pilotName.isBlank() && !it.name.isBlank() && it.name.equals(pilotName.trim(), ignoreCase = true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = t("historico.historico_voltas"),
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp
                        )
                        Text(
                            text = pilotName,
                            fontSize = 11.sp,
                            color = pitwallSilver
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsHistoryScreenKt.lambda1)
                },
                actions = {
                    IconButton(
                        onClick = { viewModel.togglePilotFavorite(pilotName) },
                        enabled = pilotName.isNotBlank()
                    ) {
                        // The star is filled only while isFavorite holds. The toggle itself goes
                        // to the view model, so the icon changes once favoritePilots emits. The
                        // button is disabled for a blank pilotName.
                        Icon(
                            imageVector = if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                            contentDescription = t("comum.favorito"),
                            tint = if (isFavorite) Color(0xFFFFC107) else pitwallGray
                        )
                    }
                    IconButton(onClick = {
                        com.elbevo.coach.navigation.TabBus.setTab(1)
                        viewModel.requestOpenCoach(pilotName)
                    }) {
                        // The click first switches TabBus to tab 1 and then asks the view model to
                        // open the coach for this pilot.
                        Icon(
                            imageVector = Icons.Default.Psychology,
                            contentDescription = t("equipa.coach"),
                            tint = Color(0xFF03DAC6)
                        )
                    }
                    if (laps.isNotEmpty()) {
                        // This button exists only when there is at least one lap, so exportToPdf
                        // gets the non-empty list captured in this composition.
                        IconButton(
                            onClick = { exportToPdf(context, pilotName, laps) },
                            content = ComposableSingletonsHistoryScreenKt.lambda2
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pitwallBlack,
                    titleContentColor = pitwallWhite,
                    navigationIconContentColor = pitwallGray
                )
            )
        },
        containerColor = pitwallBlack
    ) { padding ->
        if (laps.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(pitwallBlack),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = t("historico.nenhuma_volta_gravada_nesta_sessao"),
                    color = pitwallDimGray
                )
            }
        } else {
            // This branch runs only for a non-empty list, so bestLap is never null here and the
            // 0.0 fallback is not reached.
            val bestLap = laps.minByOrNull { it.lapTimeSec }
            val bestLapTime = bestLap?.lapTimeSec ?: 0.0

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(pitwallBlack),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A lap counts as best when it is within 0.001 s of the minimum, so near ties
                // share the badge. With laps of 62.3451 and 62.3458 s the difference is 0.0007,
                // and both cards turn green.
                items(laps) { lap ->
                    val isBest = Math.abs(lap.lapTimeSec - bestLapTime) < 0.001

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (isBest) pitwallGreen.copy(alpha = 0.15f) else pitwallCard
                        )
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp, 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "#${lap.lapNumber}",
                                    color = pitwallSilver,
                                    fontSize = 13.sp,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.width(36.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // This uses the default locale, so the decimal separator may be a
                                // comma on screen, while the PDF forces Locale.US. A time of
                                // 62.3456 shows as "62.346 s".
                                Text(
                                    text = "%.3f s".format(lap.lapTimeSec),
                                    color = pitwallWhite,
                                    fontSize = 16.sp,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            if (isBest) {
                                Surface(
                                    shape = RoundedCornerShape(4.dp),
                                    color = pitwallGreen.copy(alpha = 0.25f)
                                ) {
                                    Text(
                                        text = t("historico.melhor_volta"),
                                        color = pitwallGreen,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a title, the pilot line and one line per lap onto 300x600 pages, writes the PDF to the
 * cache directory and opens a share chooser. Failures inside the try block show an error toast,
 * and finally closes the document whether or not that block succeeded.
 */
private fun exportToPdf(context: android.content.Context, pilotName: String, laps: List<com.elbevo.coach.data.local.LapRecordEntity>) {
    val document = PdfDocument()
    
    // Each page is 300 by 600 points. Lap n is drawn at y = 70 + 20(n-1), so lap 27 sits
    // at 590, near the bottom edge. Later laps continue on new pages.
    val pageInfo = PdfDocument.PageInfo.Builder(300, 600, 1).create()
    var page = document.startPage(pageInfo)
    
    var canvas = page.canvas
    // One Paint with white 12-point text serves every page, including continuation pages.
    val paint = Paint()
    paint.color = android.graphics.Color.WHITE
    paint.textSize = 12f
    
    // New PDF pages are blank, so every page, continuation pages included, is painted black before
    // the white text goes on.
    canvas.drawColor(android.graphics.Color.BLACK) // Fundo escuro
    
    var y = 25f
    canvas.drawText("Pitwall Coach - Relatorio de Voltas", 10f, y, paint)
    y += 20f
    canvas.drawText("Piloto: $pilotName", 10f, y, paint)
    y += 25f
    
    // Continuation pages carry no title or pilot line, and y restarts at 25. Laps therefore sit at
    // 25, 45, ... 585, which is 29 laps per page, until 605 exceeds 590 and the next page starts.
    laps.forEach { lap ->
        if (y > 590f) {
            document.finishPage(page)
            // Page numbers follow on from the current page, so they run 1, 2, 3 and so on.
            page = document.startPage(PdfDocument.PageInfo.Builder(300, 600, page.info.pageNumber + 1).create())
            canvas = page.canvas
            canvas.drawColor(android.graphics.Color.BLACK)
            y = 25f
        }
        // Locale.US fixes the decimal point, giving lines like "Volta 3: 62.346s".
        val text = "Volta ${lap.lapNumber}: ${String.format(java.util.Locale.US, "%.3f", lap.lapTimeSec)}s"
        canvas.drawText(text, 10f, y, paint)
        y += 20f
    }
    
    document.finishPage(page)
    
    // Spaces become underscores, so "Pilot One" yields relatorio_Pilot_One.pdf. Exporting again
    // for the same pilot overwrites that file.
    val file = File(context.cacheDir, "relatorio_${pilotName.replace(" ", "_")}.pdf")
    try {
        FileOutputStream(file).use { document.writeTo(it) }
        // This toast fires as soon as the file is written, before the URI and share steps, so a
        // later failure shows both toasts.
        Toast.makeText(context, "PDF gerado!", Toast.LENGTH_SHORT).show()
        
        // Partilhar o ficheiro
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.provider", file
        )
        // The authority must be the package name plus ".provider" and match a FileProvider the app
        // declares; otherwise getUriForFile throws and the catch reports the error.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The file lives in private cache storage, so the receiving app can read it only
            // through this URI grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Partilhar Relatorio"))
    } catch (e: Exception) {
        // Any exception from writing, resolving the URI or starting the chooser ends up here. The
        // partly written file stays in the cache.
        Toast.makeText(context, "Erro ao gerar PDF", Toast.LENGTH_SHORT).show()
    } finally {
        // Closing frees the document's resources on both the success and the failure path, once
        // writeTo is done or has thrown.
        document.close()
    }
}
