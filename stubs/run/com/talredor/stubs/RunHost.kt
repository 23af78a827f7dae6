// The run host: plays Android's part so the app can be started and tried here. It launches
// MainActivity under Robolectric with the stand-ins in stubs/ and follows a steps file (the
// "steps" system property), printing what each step saw. Started by the README's start command
// (Maven profile "run"). Steps, one a line ("#" starts a comment):
//   click TEXT           tap the first node showing TEXT, in the dialog opened last first
//   type LABEL = TEXT    replace the text of the field labelled LABEL
//   tick LABEL           flip the checkbox or switch on LABEL's row
//   wait TEXT            wait (real time, up to 60 s) until TEXT shows
//   join NAME HOST:PORT  a stand-in player logs in through that address
//   leave NAME           that player leaves
//   accounts up|down     whether the accounts service answers
//   network wifi|mobile  what the default network is
//   print                every root's text
//   shot FILE.png        a screenshot of the window
package com.talredor.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.talredor.android.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// A phone's height, so lists get their rows on screen; the width stays Robolectric's default, with
// which text fields in dialogs settle.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp-xxhdpi")
class RunHost {
    @get:Rule val compose = createEmptyComposeRule()
    private val players = HashMap<String, Player>()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: c.getOrNull(SemanticsProperties.EditableText)?.text
        val role = c.getOrNull(SemanticsProperties.Role)
        if (text != null) out += (if (role != null) "[$role] " else "") + text
        node.children.forEach { texts(it, out) }
    }

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("give -Dsteps=FILE")).readLines()
        Web.start()
        // The phone: 6 GB of memory and a battery at 80%, not charging (Robolectric's device reports
        // no memory and no capacity).
        val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        org.robolectric.Shadows.shadowOf(ctx.getSystemService(android.app.ActivityManager::class.java)!!)
            .setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30 })
        org.robolectric.Shadows.shadowOf(ctx.getSystemService(android.os.BatteryManager::class.java)!!)
            .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        var scenario: ActivityScenario<MainActivity>? = null
        fun app() = scenario ?: ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }
        try {
            for (raw in steps) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                val verb = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "").trim()
                println("> $line")
                when (verb) {
                    "accounts" -> Web.accountsUp = arg == "up"
                    "network" -> {
                        // Android's connectivity: the default network is Wi-Fi or mobile data.
                        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)!!
                        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
                        org.robolectric.Shadows.shadowOf(caps).addTransportType(if (arg == "wifi") android.net.NetworkCapabilities.TRANSPORT_WIFI else android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                        if (arg == "wifi") org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
                        org.robolectric.Shadows.shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
                        println("  on $arg")
                    }
                    "click" -> {
                        app()
                        // The dialog opened last is on top: its node is tapped before those under it
                        // (semantics ids count up, so the newest dialog has the highest).
                        val top = compose.onAllNodes(isDialog()).fetchSemanticsNodes().maxOfOrNull { it.id }
                        val inDialog = compose.onAllNodes(hasText(arg) and hasAnyAncestor(SemanticsMatcher("the top dialog") { it.id == top }))
                        val node = if (inDialog.fetchSemanticsNodes().isNotEmpty()) inDialog[0] else compose.onAllNodesWithText(arg)[0]
                        runCatching { node.performScrollTo() }
                        node.performClick()
                        compose.waitForIdle()
                        println("  clicked")
                    }
                    "tick" -> {
                        app()
                        val label = compose.onAllNodesWithText(arg)[0].apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInRoot
                        val boxes = compose.onAllNodes(isToggleable())
                        val row = boxes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < label.bottom && it.boundsInRoot.bottom > label.top }
                        if (row < 0) println("  no switch on that row") else { boxes[row].performClick(); compose.waitForIdle(); println("  ticked") }
                    }
                    "type" -> {
                        app()
                        val (label, text) = arg.split("=", limit = 2).map { it.trim() }
                        val field = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
                        runCatching { field.performScrollTo() }
                        field.performTextReplacement(text)
                        println("  typed")
                    }
                    "wait" -> {
                        app()
                        val t0 = System.currentTimeMillis()
                        // A wait that ends on an error, not on time, says which.
                        val ended = runCatching { compose.waitUntil(60_000) { Services.deliver(); shown(arg) } }.exceptionOrNull()
                        val ms = System.currentTimeMillis() - t0
                        println(if (shown(arg)) "  seen after $ms ms" else "  NOT seen after $ms ms: $ended")
                    }
                    "join" -> {
                        val (name, address) = arg.split(" ").map { it.trim() }
                        val p = runCatching { Player(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt(), name) }
                        p.onSuccess { players[name] = it; println("  $name joined") }.onFailure { println("  $name was refused: ${it.message}") }
                    }
                    "leave" -> { players.remove(arg)?.close(); println("  $arg left") }
                    "print" -> {
                        app(); compose.waitForIdle()
                        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
                            val out = mutableListOf<String>()
                            texts(root, out)
                            println("  root $i:")
                            out.forEach { println("    $it") }
                        }
                    }
                    "shot" -> {
                        app(); compose.waitForIdle()
                        val file = File(arg).apply { parentFile?.mkdirs() }
                        app().onActivity { a ->
                            val v = a.window.decorView
                            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                            v.draw(Canvas(bmp))
                            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        }
                        println("  saved ${file.path}")
                    }
                    else -> println("  unknown step")
                }
            }
        } finally {
            players.values.forEach { it.close() }
            com.talredor.android.ServerService.send(ctx, "stop")
            Services.deliver()
            scenario?.close()
        }
    }
}
