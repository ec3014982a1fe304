/*
 * UI tests for favourites and search against the stub server. A marked movie and a marked channel
 * both appear in the Favorites list, and search pages through matches among the allowed ids.
 */
package com.example.new_sonic

import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class FavoritesSearchTest : AppTest() {
    /**
     * Goes through the activity's back dispatcher, then settles so the navigation finishes before
     * the next step.
     */
    private fun back() {
        controller().get().onBackPressedDispatcher.onBackPressed()
        ui.settle()
    }

    @Test
    fun markedMovieAndChannelAreListedAndTheChannelOpensAsFavorite() {
        loginToHome()
        ui.click("OK, got it")
        ui.click("Movies")
        ui.click("Star Quest II")
        ui.click("Add to favorites")
        ui.waitFor("Remove from favorites")
        // Two backs return to the home screen.
        back(); back()
        ui.click("Live TV")
        ui.click("Sports")
        ui.click("Sports Two")
        ui.click("Add to favorites")
        back(); back()
        ui.click("Menu")
        ui.click("Favorites")
        ui.waitFor("Star Quest II")
        ui.click("Sports Two")
        ui.waitFor("Remove from favorites")
        assertEquals("http://127.0.0.1:8765/live/user1/pass1/304.mp4", playing())
        // A favourite entry plays alone: the lists saved by the categories screen are not read.
        assertFalse(ui.exists("Sports One"))
    }

    private fun scrollTo(index: Int) {
        // Invokes the first scrollable node's ScrollToIndex action directly instead of using a
        // swipe.
        ui.nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        ui.settle()
    }

    @Test
    fun searchPagesThroughMatchesAmongAllowedIds() {
        loginToHome()
        ui.click("OK, got it")
        ui.click("Movies")
        ui.click("Search")
        ui.typeInto("star")
        ui.waitFor("Star Quest")
        assertTrue(StubServer.requests.any { it.contains(""""query":"star"""") && it.contains(""""page":1""") })
        // The end of the list loads the second page: six allowed titles match, five to a page.
        scrollTo(4)
        repeat(100) { if (StubServer.requests.none { it.contains(""""page":2""") }) ui.settle(2) }
        scrollTo(5)
        ui.waitFor("Star Light")
        // Star Fall sits in the mature bouquet, so it is left out of the matches.
        assertFalse(ui.exists("Star Fall"))
    }

    @Test
    fun searchWithoutMatchesSaysSoAndEmptyQueryClears() {
        loginToHome()
        ui.click("OK, got it")
        ui.click("Series")
        ui.click("Search")
        ui.typeInto("zzz")
        ui.waitFor("No results")
        ui.typeInto("ocean")
        ui.waitFor("Ocean Drama")
        val asked = StubServer.requests.count { it.startsWith("POST /api/search") }
        ui.typeInto("")
        // Blank text clears the list without a request and without showing No results, so the
        // search count stays the same.
        assertFalse(ui.exists("Ocean Drama"))
        assertFalse(ui.exists("No results"))
        assertEquals(asked, StubServer.requests.count { it.startsWith("POST /api/search") })
    }
}
