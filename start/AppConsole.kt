/*
 * The README start command (start.sh runs it): launches the app as Android would, with
 * Robolectric as the host, and lets a person use it from the terminal. It starts the stand-ins of
 * stubs/servers on 127.0.0.1 and points the app's outside-host setting (OutsideHosts) at them,
 * creates ElbeVoCoachApplication and MainActivity from the manifest, and reads commands from
 * standard input. It does the host's part that Robolectric leaves out, and no more: it starts the
 * services the app asks for, starts the voice engine and prints its phrases, moves the clocks with
 * real time, answers permission requests as a user who allows them, lists the app's notifications
 * and sends one when tapped, hands the app's own intents to its activity, and prints what it hands
 * to other apps or puts on the clipboard. Everything on screen is the app's own.
 */
package com.elbevo.coach.start

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.drawToBitmap
import androidx.test.platform.app.InstrumentationRegistry
import com.elbevo.coach.MainActivity
import com.elbevo.coach.data.local.AppLanguage
import java.io.File
import java.time.Duration
import java.util.Locale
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowTextToSpeech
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

    private val context get() = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<*>>()
    /** Each TextToSpeech the app made, with how many of its phrases were printed. */
    private val voices = mutableMapOf<ShadowTextToSpeech, Int>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var clock = System.currentTimeMillis()

    @Test
    fun run() {
        // Google's sign-in: the stand-in answers for the account the run names (-Dpitwall.google.account).
        useGoogleSignInStandIn(System.getProperty(GoogleSignInStandIn.ACCOUNT))
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        clipboard.addPrimaryClipChangedListener { println("📋 ${clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)}") }
        val input = System.`in`.bufferedReader()
        println(HELP)
        while (true) {
            settle()
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            settle()
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "show" -> show()
                    "tap" -> tap(argument)
                    "longtap" -> node(argument).enabled().performTouchInput { longClick() }
                    "doubletap" -> node(argument).enabled().performTouchInput { doubleClick() }
                    "toggle" -> toggle(node(argument).fetchSemanticsNode(), argument)
                    "slide" -> slide(argument)
                    "type" -> type(argument)
                    "back" -> app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pass((argument.toDoubleOrNull() ?: 1.0) * 1000)
                    "account" -> account(argument)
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

    /**
     * Lets the app run: a moment passes for work on other threads, the clocks catch up, and the
     * host answers until nothing is left to do.
     */
    private fun settle() {
        pass(100.0)
        do app.waitForIdle() while (host())
    }

    /** Real time passes (the stand-ins answer on their own threads), the app's clocks with it. */
    private fun pass(millis: Double) {
        val end = System.currentTimeMillis() + millis.toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            keepTime()
            host()
        }
    }

    /** Moves Compose's clock and the main looper's (delays, timeouts) by the real time since the last move. */
    private fun keepTime() {
        val now = System.currentTimeMillis()
        val passed = now - clock
        clock = now
        app.mainClock.advanceTimeBy(passed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed))
    }

    /** The host's part between the app's steps; true when it handed the app something new. */
    private fun host(): Boolean {
        val started = startRequestedServices() or startVoices()
        speak()
        return answerPermissions() or startActivities() or started
    }

    /** Android starts and stops the services an app asks for; under Robolectric the host does. */
    private fun startRequestedServices(): Boolean {
        val shadow = shadowOf(context)
        var any = false
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, services.size)
            any = true
        }
        while (true) {
            val intent: Intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
            any = true
        }
        // A service that stopped itself is destroyed too, and its foreground notification goes.
        return services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } } or any
    }

    /** Android's voice engine starts each TextToSpeech the app makes, with the app's languages. */
    private fun startVoices(): Boolean {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) } ?: return false
        if (tts in voices) return false
        voices[tts] = 0
        AppLanguage.entries.forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it.tag)) }
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return true
    }

    /** Prints each phrase as the voice engine says it. */
    private fun speak() {
        voices.entries.forEach { voice ->
            val said = voice.key.spokenTextList
            said.drop(voice.value).forEach { println("🔊 $it") }
            voice.setValue(said.size)
        }
    }

    /** A user who taps "Allow" on each runtime permission the app asks for. */
    private fun answerPermissions(): Boolean {
        val request = shadowOf(app.activity).lastRequestedPermission
        if (request == null || request === answered) return false
        answered = request
        val permissions = request.requestedPermissions
        shadowOf(context).grantPermissions(*permissions)
        @Suppress("DEPRECATION")
        app.activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        return true
    }

    /** An intent for the app's own activity reaches it (singleTop, on top); one for another app is printed. */
    private fun startActivities(): Boolean {
        var any = false
        while (true) {
            val intent = shadowOf(context).nextStartedActivity ?: break
            // The permission dialog is the console's to answer (answerPermissions).
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            if (intent.component?.packageName == context.packageName) {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, intent)
                any = true
                continue
            }
            val handed = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent else intent
            val stream = handed.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            println("→ " + listOfNotNull(
                handed.action, handed.type, handed.dataString,
                handed.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { "\"$it\"" },
                stream, stream?.let(::receive),
            ).joinToString(" "))
        }
        return any
    }

    /** The receiving app's part for a stream of the app's own provider: a copy in the working directory. */
    private fun receive(stream: Uri): String? {
        if (stream.authority != "${context.packageName}.provider") return null
        val copy = File(stream.lastPathSegment!!).absoluteFile
        context.contentResolver.openInputStream(stream)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return "(saved as $copy)"
    }

    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)!!

    /** The notifications the app has posted, as Android's shade lists them. */
    private fun notifications() = notificationManager.activeNotifications.toList()

    private fun StatusBarNotification.texts() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT)
        .mapNotNull { notification.extras.getCharSequence(it)?.toString() }

    /** Prints the texts on screen, in order ([tap] marks what reacts to a tap), then the notifications. */
    private fun show() {
        fun walk(node: SemanticsNode, depth: Int) {
            val texts = node.texts()
            val indent = "  ".repeat(depth.coerceAtMost(12))
            if (texts.isNotEmpty()) {
                // The switches, checkboxes and sliders of this row, which carry no text of their own.
                val controls = (node.children + node.parent?.children.orEmpty())
                    .filter { it.isControl() && anchor(it)?.id == node.id }
                println(indent + texts.joinToString(" | ") + marks(node) + controls.joinToString("") { " [${it.state()}]" + marks(it) })
            } else if (node.isControl() && anchor(node) == null) {
                println(indent + "(${node.state()})" + marks(node))
            }
            node.children.forEach { walk(it, depth + if (texts.isEmpty()) 0 else 1) }
        }
        // Every window: the activity's, then dialogs and popups above it.
        app.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
        notifications().forEach { println("🔔 " + it.texts().joinToString(" | ") + " [tap]") }
    }

    private fun marks(node: SemanticsNode) = buildString {
        val c = node.config
        if (c.getOrNull(SemanticsActions.OnClick) != null) append(" [tap]")
        if (c.getOrNull(SemanticsActions.SetText) != null) append(" [field]")
        if (!node.isControl()) c.getOrNull(SemanticsProperties.ToggleableState)?.let { append(" [$it]") }
        if (c.getOrNull(SemanticsProperties.Selected) == true) append(" [selected]")
        if (SemanticsProperties.Disabled in c) append(" [disabled]")
    }

    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" })
        .filter { it.isNotBlank() }

    /** A switch, checkbox or slider with no text of its own. */
    private fun SemanticsNode.isControl() = texts().isEmpty() &&
        (SemanticsProperties.ToggleableState in config || SemanticsActions.SetProgress in config)

    private fun SemanticsNode.state(): String {
        config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { return "slider ${it.current} in ${it.range}" }
        return "${config.getOrNull(SemanticsProperties.Role) ?: "toggle"} ${config.getOrNull(SemanticsProperties.ToggleableState)}"
    }

    /** Whether two nodes share a line of the layout, also beyond the visible part of a list. */
    private fun sameRow(a: SemanticsNode, b: SemanticsNode) =
        a.positionInRoot.y < b.positionInRoot.y + b.size.height && b.positionInRoot.y < a.positionInRoot.y + a.size.height

    /**
     * The text a control belongs to: the tappable row or card it lies in, else the first text on
     * its row, else the first text of the row just above it (a slider under its label).
     */
    private fun anchor(control: SemanticsNode): SemanticsNode? {
        val parent = control.parent ?: return null
        if (parent.texts().isNotEmpty()) return parent
        val siblings = parent.children
        val before = siblings.takeWhile { it.id != control.id }
        val texts = siblings.filter { it.texts().isNotEmpty() }
        val row = texts.firstOrNull { sameRow(it, control) }
            ?: before.lastOrNull { it.texts().isNotEmpty() } ?: return null
        return texts.firstOrNull { sameRow(it, row) } ?: row
    }

    /** The control of [node]'s row that [kind] accepts: one inside it, else one beside it. */
    private fun control(node: SemanticsNode, kind: SemanticsPropertyKey<*>): SemanticsNode? {
        val controls = (node.children + node.parent?.children.orEmpty()).filter { it.isControl() && kind in it.config }
        return controls.firstOrNull { it.parent?.id == node.id } ?: controls.firstOrNull { sameRow(it, node) }
            ?: controls.firstOrNull { anchor(it)?.let { a -> a.id == node.id || sameRow(a, node) } == true }
    }

    private fun onNode(node: SemanticsNode) = app.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id })

    /** Android ignores a tap on a disabled control. */
    private fun SemanticsNodeInteraction.enabled() = apply {
        check(SemanticsProperties.Disabled !in fetchSemanticsNode().config) { "disabled" }
    }

    /**
     * tap TEXT: the node's own click action (it reaches a button beyond the small screen too); a
     * text that takes no tap reaches its row's switch or checkbox; else a notification is sent.
     */
    private fun tap(text: String) {
        val target = try {
            node(text)
        } catch (e: IllegalStateException) {
            val posted = notifications().firstOrNull { n -> n.texts().any { it.contains(text, ignoreCase = true) } } ?: throw e
            posted.notification.contentIntent?.send()
            if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
                notificationManager.cancel(posted.tag, posted.id)
            }
            return
        }
        val node = target.fetchSemanticsNode()
        val control = if (SemanticsActions.OnClick in node.config) null else control(node, SemanticsProperties.ToggleableState)
        (control?.let(::onNode) ?: target).enabled().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** toggle TEXT: the switch or checkbox of TEXT's row, also where the row itself takes a tap. */
    private fun toggle(node: SemanticsNode, text: String) {
        val control = control(node, SemanticsProperties.ToggleableState) ?: error("no switch or checkbox beside \"$text\"")
        onNode(control).enabled().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** slide TEXT to VALUE: sets the slider of TEXT's row, or with a number N the Nth slider on screen. */
    private fun slide(argument: String) {
        val which = argument.substringBeforeLast(" to ")
        val value = argument.substringAfterLast(" to ").replace(',', '.').toFloat()
        val slider = which.toIntOrNull()?.let { app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[it - 1] }
            ?: control(node(which).fetchSemanticsNode(), SemanticsActions.SetProgress)?.let(::onNode)
            ?: error("no slider beside \"$which\"")
        slider.enabled().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    /** account [EMAIL]: the Google account on the device from now on; none without EMAIL. */
    private fun account(email: String) {
        useGoogleSignInStandIn(email.ifBlank { null })
        System.clearProperty(GoogleSignInStandIn.NAME)
        println(if (email.isBlank()) "no Google account" else "Google account: $email")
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
            // A list scrolled down by an earlier search: from its top again.
            runCatching { lists[i].performScrollToIndex(0).performScrollToNode(matchers.last()) }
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
    |Commands: show | tap TEXT | longtap TEXT | doubletap TEXT | toggle TEXT | slide TEXT|N to VALUE |
    |          type TEXT into LABEL | back | wait SECONDS | account [EMAIL] | shot FILE.png | quit
""".trimMargin()
