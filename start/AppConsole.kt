/*
 * The README start command (start.sh runs it): launches the app as Android would, with
 * Robolectric as the host, and lets a person use it from the terminal. It starts the stand-ins of
 * stubs/servers on 127.0.0.1 and points the app's outside-host setting (OutsideHosts) at them,
 * creates ElbeVoCoachApplication and MainActivity from the manifest, starts the services the app
 * asks for (Robolectric doesn't), and reads commands from standard input. It does the host's part
 * and no more: everything on screen is the app's own.
 */
package com.elbevo.coach.start

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.drawToBitmap
import com.elbevo.coach.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import stubs.googlesignin.GoogleSignInStandIn
import stubs.googlesignin.useGoogleSignInStandIn
import stubs.timing.TimingSites

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppConsole {

    companion object {
        /** Started once, before the app's clients read OutsideHosts. */
        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            TimingSites()
            BackendStandIn(
                validUntil = System.getProperty("pitwall.console.validUntil", ""),
                message = System.getProperty("pitwall.console.expiredMessage", ""),
            ).start()
        }
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val services = mutableMapOf<String, ServiceController<*>>()

    @Test
    fun run() {
        // Google's sign-in: the stand-in answers for the account the run names (-Dpitwall.google.account).
        useGoogleSignInStandIn(System.getProperty(GoogleSignInStandIn.ACCOUNT))
        val input = System.`in`.bufferedReader()
        println(HELP)
        while (true) {
            settle()
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "show" -> show()
                    // The node's own click action: it reaches a button that lies beyond the small screen too.
                    "tap" -> node(argument).performSemanticsAction(SemanticsActions.OnClick)
                    "longtap" -> node(argument).performTouchInput { longClick() }
                    "type" -> type(argument)
                    "back" -> app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pass((argument.toDoubleOrNull() ?: 1.0) * 1000)
                    "shot" -> shot(argument.ifBlank { "screen.png" })
                    "quit", "exit" -> break
                    "" -> Unit
                    else -> println(HELP)
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
        }
        services.values.forEach { runCatching { it.destroy() } }
    }

    /** Lets the app run: starts what it asked for and delivers what arrived on the main thread. */
    private fun settle() {
        startRequestedServices()
        app.waitForIdle()
    }

    /** Real time passes (the stand-ins answer on their own threads), the app's clock with it. */
    private fun pass(millis: Double) {
        val end = System.currentTimeMillis() + millis.toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            app.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            startRequestedServices()
        }
    }

    /** Android starts and stops the services an app asks for; under Robolectric the host does. */
    private fun startRequestedServices() {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, services.size)
        }
        while (true) {
            val intent: Intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
    }

    /** Prints the texts on screen, in order; [tap] marks what reacts to a tap. */
    private fun show() {
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val texts = (c.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" })
                .filter { it.isNotBlank() }
            if (texts.isNotEmpty()) {
                val marks = buildString {
                    if (c.getOrNull(SemanticsActions.OnClick) != null) append(" [tap]")
                    if (c.getOrNull(SemanticsActions.SetText) != null) append(" [field]")
                    c.getOrNull(SemanticsProperties.ToggleableState)?.let { append(" [$it]") }
                    if (c.getOrNull(SemanticsProperties.Selected) == true) append(" [selected]")
                }
                println("  ".repeat(depth.coerceAtMost(12)) + texts.joinToString(" | ") + marks)
            }
            node.children.forEach { walk(it, depth + if (texts.isEmpty()) 0 else 1) }
        }
        // Every window: the activity's, then dialogs and popups above it.
        app.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
    }

    /**
     * The first node whose text or description is [text], else the first that contains it; not a
     * text field when another matches. A list brings it into view when it isn't composed yet.
     */
    private fun node(text: String): SemanticsNodeInteraction {
        val matchers = listOf(true, false).flatMap { exact ->
            val reads: SemanticsMatcher = hasText(text, substring = !exact, ignoreCase = !exact) or
                hasContentDescription(text, substring = !exact, ignoreCase = !exact)
            listOf(reads and !hasSetTextAction(), reads)
        }
        fun find() = matchers.firstNotNullOfOrNull { matcher ->
            app.onAllNodes(matcher).fetchSemanticsNodes().indices.firstOrNull()?.let { app.onAllNodes(matcher)[it] }
        }
        find()?.let { return it }
        val lists = app.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { i ->
            runCatching { lists[i].performScrollToNode(matchers.last()) }
            find()?.let { return it }
        }
        error("nothing on screen reads \"$text\"")
    }

    /** type TEXT into LABEL: replaces the text of the field named by its label or placeholder. */
    private fun type(argument: String) {
        val text = argument.substringBeforeLast(" into ", argument)
        val label = argument.substringAfterLast(" into ", "")
        val fields = if (label.isBlank()) hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true, ignoreCase = true)
        app.onAllNodes(fields)[0].performTextReplacement(text)
    }

    /** shot FILE.png: the whole window, drawn as Android would. */
    private fun shot(path: String) {
        val bitmap = app.runOnUiThread { app.activity.window.decorView.drawToBitmap() }
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(path).absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}

private val HELP = """
    |Commands: show | tap TEXT | longtap TEXT | type TEXT into LABEL | back | wait SECONDS |
    |          shot FILE.png | quit
""".trimMargin()
