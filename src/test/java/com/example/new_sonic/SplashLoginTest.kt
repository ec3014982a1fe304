package com.example.new_sonic

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashLoginTest : AppTest() {
    @Test
    fun splashWithoutSavedCodeOpensLogin() {
        launch()
        ui.waitFor("Activation code")
        ui.waitFor("Recover")
    }

    @Test
    fun rightCodeStoresAccountAndOpensHome() {
        loginToHome("111111")
        assertEquals("user1", prefs.getString("username", null))
        assertEquals("111111", prefs.getString("activation_code", null))
    }
}
