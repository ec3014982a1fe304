/*
 * Host glue, not a test (surefire's default patterns leave it out of the test run): the README's
 * start command. It starts the server stand-in, has Robolectric launch MainActivity, lets the
 * splash finish, prints the texts of the screen it reached and saves a PNG of it under target/.
 */
package com.example.new_sonic

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes draw produce real pixels. The qualifiers give a 960 by 540 dp landscape
 * screen at mdpi, where one dp is one pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch().get()
        val deadline = System.currentTimeMillis() + 60_000
        // Waits up to 60 s of real time for any text at all. It then runs 120 more frames, 6 s of
        // looper time, so the splash can move on.
        while (ui.allTexts().isEmpty() && System.currentTimeMillis() < deadline) ui.settle(2)
        ui.settle(120)
        println("== The screen shows:\n" + ui.allTexts().distinct().joinToString("\n"))
        val root = activity.window.decorView
        // createBitmap throws if the decor view was never laid out to a non-zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Saved ${file.absolutePath}")
    }
}
