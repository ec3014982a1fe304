/*
 * UI tests for the category screens and the player, run under Robolectric against the local stub
 * server. They log in or open routes directly, click through by visible text, and check both the
 * screen and the stream URL the player was given.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CategoriesPlayerTest : AppTest() {
    /**
     * Streams are expected at base/kind/username/password/id.mp4, using the stub login
     * user1/pass1.
     */
    private val streams = "http://127.0.0.1:8765"

    /**
     * Every visit to the home screen first clears the first-run overlay with its OK button before
     * a type card is clicked.
     */
    private fun openType(card: String) {
        loginToHome()
        ui.click("OK, got it")
        ui.click(card)
    }

    @Test
    fun movieCategoriesShowOnlyAllowedItemsAndOpenAMovie() {
        openType("Movies")
        ui.waitFor("Star Quest")
        // 107 is in the mature bouquet, which is left out.
        assertFalse(ui.exists("Star Fall"))
        ui.click("Comedy")
        ui.waitFor("Laugh Out")
        assertFalse(ui.exists("Midnight Tale"))
        ui.click("Star Light")
        ui.waitFor("Year: 2022")
        ui.waitFor("A night club singer's big break.")
    }

    @Test
    fun moviePlaysItsStream() {
        loginToHome()
        ui.click("OK, got it")
        ui.click("Movies")
        ui.click("Star Quest II")
        ui.click("Play")
        assertEquals("$streams/movie/user1/pass1/102.mp4", playing())
        // The player fetches the stream on its own, so this waits up to 100 settle rounds for the
        // stub to log the GET.
        repeat(100) { if (StubServer.requests.none { it.startsWith("GET /movie/user1/pass1/102.mp4") }) ui.settle(2) }
        assertTrue(StubServer.requests.any { it.startsWith("GET /movie/user1/pass1/102.mp4") })
    }

    @Test
    fun channelOpensPlayerWithSavedListsAndSwitches() {
        openType("Live TV")
        ui.waitFor("Business News")
        assertFalse(ui.exists("Night News"))
        ui.click("World News")
        val saved = context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE)
        // Opening a channel saves that category's channels and all categories under
        // channel_player_prefs, which the player then reads for Next, Previous and category
        // switching.
        assertTrue(saved.getString("channel_items", "")!!.contains("Business News"))
        assertTrue(saved.getString("channel_all_categories", "")!!.contains("Sports"))
        ui.waitFor("Previous")
        assertEquals("$streams/live/user1/pass1/301.mp4", playing())
        ui.click("Next")
        assertEquals("$streams/live/user1/pass1/302.mp4", playing())
        ui.click("Sports")
        ui.waitFor("Sports Two")
        assertEquals("$streams/live/user1/pass1/303.mp4", playing())
        // Previous from 303 lands on 304, the other Sports channel, so stepping back past the
        // first channel wraps round.
        ui.click("Previous")
        assertEquals("$streams/live/user1/pass1/304.mp4", playing())
    }

    @Test
    fun kidsShowsTheKidsServiceCategories() {
        openType("Kids")
        ui.waitFor("Family Trip")
        ui.click("Animation")
        ui.waitFor("Cartoon Town")
        ui.click("Kids TV")
        ui.waitFor("Kids Fun")
    }

    @Test
    fun seriesEpisodesPlayTheChosenOne() {
        openType("Series")
        ui.click("Ocean Drama")
        ui.waitFor("Playing: Departure")
        ui.click("Episode 2: The Storm")
        ui.waitFor("Playing: The Storm")
        assertEquals("$streams/series/user1/pass1/2012.mp4", playing())
        ui.click("Season 2")
        ui.waitFor("Playing: Return")
    }

    @Test
    fun specialServiceArgumentThatIsNotJsonGivesNoService() {
        // Credentials are written directly because this test opens the route without logging in.
        prefs.edit().putString("username", "user1").putString("password", "pass1").commit()
        // An empty value, the word null and broken JSON all mean no special service. In each case
        // the screen still shows its Cinema title and No categories.
        for (argument in listOf("", "null", Uri.encode("{bad"))) {
            open("categories_screen/cinema?specialService=$argument")
            ui.waitFor("No categories")
            assertTrue(ui.exists("Cinema"))
        }
    }

    @Test
    fun favoriteOrSearchPlayerNeverReadsTheSavedLists() {
        context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE).edit()
            .putString("channel_items", """[{"id":302,"name":"Business News","type":"channels"}]""").commit()
        val item = Uri.encode("""{"id":301,"name":"World News","type":"channels"}""")
        open("player?item=$item")
        // Without the flag the player reads the saved list, so Business News appears. With the
        // flag only the passed item appears.
        ui.waitFor("Business News")
        open("player?item=$item&isFavoriteOrSearch=true")
        ui.waitFor("World News")
        assertFalse(ui.exists("Business News"))
    }

    @Test
    fun movieRouteWithABadItemShowsNoMovie() {
        open("movie_items?item=${Uri.encode("{bad")}")
        // An item that is not valid JSON shows Movie not found instead of a movie.
        ui.waitFor("Movie not found")
    }
}
