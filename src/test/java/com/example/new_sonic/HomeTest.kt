/*
 * UI and unit tests for the home screen against the stub server. They cover the expiry banner, the
 * type and service cards, the drawer's Refresh, the double-back exit prompt, the first-run PIN
 * dialog and guided overlay, and the helpers for expiry text and the saved bouquet map. Most tests
 * log in and then clear the overlay with OK, got it before touching the cards.
 */
package com.example.new_sonic

import android.view.KeyEvent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test
    fun homeShowsExpiryTypeCardsAndServerServices() {
        loginToHome()
        // Counts whole days to the stub's expiry date, truncated by integer division by 86,400,000
        // ms a day, matching how the banner counts them.
        val days = (SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2030-01-01")!!.time - System.currentTimeMillis()) / 86_400_000
        ui.waitFor("Expire in $days days")
        listOf("Live TV", "Series", "Movies", "Kids").forEach { assertTrue(ui.exists(it)) }
        assertTrue(StubServer.requests.any { it.startsWith("GET /api/services?kids=false&special=true") })
        // The server's special service comes first, shown by its network image.
        ui.click("GIF Image")
        ui.waitFor("Cinema Week")
        ui.waitFor("Star Quest")
        ui.click("Sports")
        ui.waitFor("Sports Two")
    }

    @Test
    fun typeCardOpensItsCategories() {
        loginToHome()
        ui.click("OK, got it")
        ui.click("Movies")
        ui.waitFor("Comedy")
        assertTrue(StubServer.requests.any { it.startsWith("GET /api/categories?type=movies") })
    }

    @Test
    fun fixedServiceCardOpensProviderGenres() {
        loginToHome()
        ui.click("OK, got it")
        // exact = true keeps the match off the longer GIF Image label.
        ui.click("Image", exact = true)
        ui.waitFor("Netflix")
        ui.waitFor("Star Quest II")
        assertFalse(ui.exists("Star Fall"))
        ui.click("Drama")
        ui.waitFor("Ocean Drama")
        assertTrue(StubServer.requests.any { it.startsWith("GET /api/provider_genres?provider=Netflix") })
    }

    @Test
    fun drawerRefreshLoadsTheDataAgain() {
        loginToHome()
        ui.click("OK, got it")
        ui.click("Menu")
        ui.click("Refresh")
        // Refresh closes the drawer, so its Favorites entry is gone, and reloads the data, which
        // the second bouquets POST confirms.
        assertFalse(ui.exists("Favorites"))
        repeat(100) { if (StubServer.requests.count { it.startsWith("POST /api/bouquets") } < 2) ui.settle(2) }
        assertEquals(2, StubServer.requests.count { it.startsWith("POST /api/bouquets") })
    }

    @Test
    fun backThenExitFinishesTheActivity() {
        val activity = loginToHome().get()
        // Sends real key-down and key-up events to the activity instead of going through the back
        // dispatcher.
        fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // The PIN dialog and the overlay are cleared first so that Back reaches the exit prompt.
        ui.typeInto("1234")
        ui.click("Save")
        ui.click("OK, got it")
        back()
        ui.waitFor("Press the back button again")
        assertFalse(activity.isFinishing)
        ui.click("Cancel")
        assertFalse(ui.exists("Press the back button again"))
        // Back with the drawer open closes it; after Refresh has closed it, Back asks again.
        ui.click("Menu")
        back()
        ui.settle()
        assertFalse(ui.exists("Favorites") || ui.exists("Press the back button again") || activity.isFinishing)
        ui.click("Menu")
        ui.click("Refresh")
        // Waits for the second services request, which shows the refresh has run, before pressing
        // Back.
        repeat(100) { if (StubServer.requests.count { it.startsWith("GET /api/services?kids=false&special=true") } < 2) ui.settle(2) }
        ui.settle()
        back()
        ui.waitFor("Press the back button again")
        assertFalse(activity.isFinishing)
        ui.click("Exit", exact = true)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pinDialogRefusesShortPinAndSavesFourDigits() {
        loginToHome()
        ui.waitFor("Set PIN")
        ui.typeInto("12")
        // Reset so that the latest toast can only come from this Save.
        ShadowToast.reset()
        ui.click("Save")
        assertEquals("PIN must be at least 4 digits", ShadowToast.getTextOfLatestToast())
        assertTrue(ui.exists("Set PIN"))
        ui.typeInto("1234")
        ui.click("Save")
        // A four-digit PIN is stored under mature_content_pin and closes the dialog, whereas the
        // two-digit one was refused with a toast and left the dialog open.
        assertEquals("1234", prefs.getString("mature_content_pin", null))
        assertFalse(ui.exists("Set PIN"))
    }

    @Test
    fun guidedOverlayShowsOnFirstRunOnly() {
        val first = loginToHome()
        ui.waitFor("Get All Movies from your iptv")
        // Advances the clock in small steps until the overlay moves on to its second message.
        repeat(110) { ui.settle(1) }
        ui.waitFor("Movies | Series | Live TV | Channels")
        ui.click("OK, got it")
        assertFalse(ui.exists("Movies | Series | Live TV | Channels"))
        // The second launch shows no overlay, so the first-run state outlives the activity.
        first.pause().stop().destroy()
        launch()
        ui.waitFor("Expire")
        assertFalse(ui.exists("OK, got it"))
    }

    @Test
    fun fetchExpireDateBranches() = runBlocking {
        fun expiry(date: String?): String {
            // Writes or removes exp_date, then captures the text that fetchExpireDate hands to its
            // callback.
            prefs.edit().apply { if (date == null) remove("exp_date") else putString("exp_date", date) }.commit()
            var text = ""
            runBlocking { fetchExpireDate(context) { text = it } }
            return text
        }
        val inTenDays = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10) }.time
        assertEquals("Lifetime Access", expiry(null))
        assertEquals("Lifetime Access", expiry("N/A"))
        assertEquals("Expired", expiry("2020-01-01"))
        // A date ten days ahead gives 9. The date parses to midnight and now is later in the day,
        // so the gap is just under ten days and truncates to nine.
        assertEquals("Expire in 9 days", expiry(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(inTenDays)))
        // An impossible date such as month 15 falls back to Lifetime Access, the same as a missing
        // or N/A value.
        assertEquals("Lifetime Access", expiry("2025-15-36"))
    }

    @Test
    fun loadMapFromSharedPreferencesReadsGoodJsonAndDropsBad() {
        prefs.edit().putString("id_bool_map", """{"1":true,"10":false}""").commit()
        assertEquals(mapOf(1 to true, 10 to false), loadMapFromSharedPreferences(context))
        prefs.edit().putString("id_bool_map", "{not json").commit()
        // Unparsable JSON gives an empty map rather than an exception.
        assertEquals(emptyMap<Int, Boolean>(), loadMapFromSharedPreferences(context))
    }
}
