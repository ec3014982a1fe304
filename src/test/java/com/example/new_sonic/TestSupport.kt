/*
 * Shared harness for the Robolectric tests. ComposeDriver records every Compose root as it is
 * created, then finds, waits for and acts on nodes by their text through the semantics tree.
 * AppTest gives each test one driver, a running StubServer and MainActivity launchers. Order
 * matters: install must run before any activity is built so its root is caught, and tearDown
 * destroys the last activity before uninstall drops the callback. All waiting goes through settle,
 * which alternates looper time, layout and short real sleeps.
 */
package com.example.new_sonic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.ui.PlayerView
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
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
@OptIn(ExperimentalComposeUiApi::class)
class ComposeDriver {
    /**
     * This list is filled by the callback that install sets, and roots are never removed. Detached
     * roots are therefore skipped wherever the list is read.
     */
    private val roots = mutableListOf<ViewRootForTest>()

    fun install() { ViewRootForTest.onViewCreatedCallback = { roots += it } }
    fun uninstall() { ViewRootForTest.onViewCreatedCallback = null }

    /**
     * Runs frames and lets background work (HTTP, ExoPlayer loaders) post back in real time. Like
     * Compose's own test rule it measures and lays out each root, since Robolectric does not draw
     * the views that Compose invalidates for that.
     */
    fun settle(frames: Int = 10) = repeat(frames) {
        // idleFor advances the paused main looper's clock by 50 ms and runs whatever falls due, so
        // ten frames cover 500 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        // Idling the looper does not wait for worker threads. The real sleep gives them time to
        // post their results.
        Thread.sleep(5)
    }

    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    /**
     * The walk is depth-first with each parent before its children. click's first{} therefore
     * takes the earliest match in this order, going through the roots in creation order.
     */
    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }

    private fun texts(n: SemanticsNode): List<String> {
        val c = n.config
        // Text, editable text and content description are merged, so a search matches a label, a
        // field's value or an icon's description alike.
        val t = if (SemanticsProperties.Text in c) c[SemanticsProperties.Text].map { it.text } else emptyList()
        val e = if (SemanticsProperties.EditableText in c) listOf(c[SemanticsProperties.EditableText].text) else emptyList()
        val d = if (SemanticsProperties.ContentDescription in c) c[SemanticsProperties.ContentDescription] else emptyList()
        return t + e + d
    }

    fun allTexts() = nodes().flatMap { texts(it) }

    /**
     * This is a substring match: exists("Log out") is also true while "Log out of this account?"
     * shows.
     */
    fun exists(text: String) = nodes().any { n -> texts(n).any { it.contains(text) } }

    /** Waits (in steps of frames) until text shows. */
    fun waitFor(text: String, seconds: Int = 30) {
        // The deadline is wall-clock time, not looper time. On timeout the error lists every text
        // on screen.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!exists(text)) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("no '$text' on screen: ${allTexts()}")
            settle(2)
        }
    }

    /** Clicks the first clickable node that shows text (exactly that text when exact). */
    fun click(text: String, exact: Boolean = false) {
        waitFor(text)
        // Only nodes with OnClick count. first throws NoSuchElementException if the text shows
        // only on nodes that cannot be clicked.
        val n = nodes().first { n -> SemanticsActions.OnClick in n.config && texts(n).any { if (exact) it == text else it.contains(text) } }
        // The handler is called straight from the semantics action, with no touch events. settle
        // then lets the result show.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun typeInto(s: String) {
        // This always targets the first editable node. The given text replaces that node's
        // content.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(s))
        settle()
    }
}

/** Each test starts the app the way the README does: the server stand-in up, MainActivity launched. */
abstract class AppTest {
    val ui = ComposeDriver()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read goes back to the context and sees what the app has written under the
     * same name.
     */
    val prefs get() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    @Before fun startServer() {
        ui.install()
        // The port comes from the app's own server setting, so its requests reach StubServer
        // unchanged. start does nothing after the first test in the JVM, so only reset clears data
        // and the request log between tests.
        StubServer.start(context.getString(R.string.server_url))
        StubServer.reset()
    }

    private var controller: ActivityController<MainActivity>? = null

    @After fun tearDown() {
        // Tests that never launch leave controller null, and the chain then does nothing. The
        // settle afterwards runs what the teardown posted before the callback is dropped.
        controller?.pause()?.stop()?.destroy()
        ui.settle(2)
        ui.uninstall()
    }

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }

    /** Starts the app at route: the NavHost takes a route's URI as a deep link. */
    fun open(route: String): ActivityController<MainActivity> {
        // The previous activity is destroyed first, so its root detaches and is no longer
        // searched.
        controller?.pause()?.stop()?.destroy()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("android-app://androidx.navigation/$route"))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }
    }

    fun controller() = controller!!

    /** The URI of the media item that the screen's ExoPlayer holds. */
    fun playing(): String? {
        val activity = controller!!.get()
        // Searches depth-first from the decor view. playing gives null when there is no
        // PlayerView, no player or no current media item.
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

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
