package com.example.new_sonic

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TmpShotsTest : AppTest() {
    fun shot(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/shots").mkdirs()
        File("/tmp/shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SHOT $name: " + ui.allTexts())
    }
    @Test
    fun shots() {
        val a = loginToHome().get()
        shot(a, "home_overlay")
        ui.click("OK, got it")
        ui.settle(20)
        shot(a, "home_pin")
        ui.typeInto("1234"); ui.click("Save"); ui.settle(40)
        shot(a, "home")
        ui.click("Menu"); ui.settle(10)
        shot(a, "drawer")
    }
}
