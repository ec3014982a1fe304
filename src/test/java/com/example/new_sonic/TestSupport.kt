package com.example.new_sonic

import android.content.Context
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer
import java.time.Duration

/** Drives Compose through its semantics tree (ui-test-junit4 is not served here). */
class ComposeDriver {
    private val roots = mutableListOf<ViewRootForTest>()

    fun install() { ViewRootForTest.onViewCreatedCallback = { roots += it } }
    fun uninstall() { ViewRootForTest.onViewCreatedCallback = null }

    /** Runs frames and lets background work (HTTP, ExoPlayer loaders) post back in real time. */
    fun settle(frames: Int = 10) = repeat(frames) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }

    private fun texts(n: SemanticsNode): List<String> {
        val c = n.config
        val t = if (SemanticsProperties.Text in c) c[SemanticsProperties.Text].map { it.text } else emptyList()
        val e = if (SemanticsProperties.EditableText in c) listOf(c[SemanticsProperties.EditableText].text) else emptyList()
        val d = if (SemanticsProperties.ContentDescription in c) c[SemanticsProperties.ContentDescription] else emptyList()
        return t + e + d
    }

    fun allTexts() = nodes().flatMap { texts(it) }

    fun exists(text: String) = nodes().any { n -> texts(n).any { it.contains(text) } }

    /** Waits (in steps of frames) until text shows. */
    fun waitFor(text: String, seconds: Int = 30) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!exists(text)) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("no '$text' on screen: ${allTexts()}")
            settle(2)
        }
    }

    /** Clicks the first clickable node that shows text (exactly that text when exact). */
    fun click(text: String, exact: Boolean = false) {
        waitFor(text)
        val n = nodes().first { n -> SemanticsActions.OnClick in n.config && texts(n).any { if (exact) it == text else it.contains(text) } }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun typeInto(s: String) {
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s))
        settle()
    }
}

/** Each test starts the app the way the README does: the server stand-in up, MainActivity launched. */
abstract class AppTest {
    val ui = ComposeDriver()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    @Before fun startServer() {
        ui.install()
        StubServer.start(context.getString(R.string.server_url))
        StubServer.reset()
    }

    private var controller: ActivityController<MainActivity>? = null

    @After fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        ui.settle(2)
        ui.uninstall()
    }

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }

    /** Logs in with code through the login screen and waits for home to finish loading. */
    fun loginToHome(code: String = "111111"): ActivityController<MainActivity> {
        val controller = launch()
        ui.waitFor("Activation code")
        ui.typeInto(code)
        ui.click("Login")
        ui.waitFor("Live TV")
        ui.waitFor("Expire")
        return controller
    }
}
