/*
 * Checks against the stub server that initializeApp requests only enabled, non-mature bouquets and
 * saves the returned ids for each content type.
 */
package com.example.new_sonic

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest : AppTest() {
    @Test
    fun initializeAppAsksForEnabledNonMatureBouquetsAndSavesTheirIds() {
        // hide_mature_content is unset; bouquet 2 is switched off, 10 is on the mature list.
        prefs.edit().putString("id_bool_map", """{"1":true,"2":false,"3":true,"10":true}""").commit()
        runBlocking { initializeApp(ApiService(context), context) {} }
        val request = StubServer.requests.single { it.startsWith("POST /api/bouquets") }
        // The id order in the request body is not fixed, so either order passes.
        assertTrue(request, request.endsWith("""{"ids":[1,3]}""") || request.endsWith("""{"ids":[3,1]}"""))
        // Sorted because only the set of saved ids is checked, not the order in which they are
        // stored.
        assertEquals(listOf(101, 102, 103, 108, 109), savedIds(context, "moviesIds").sorted())
        assertEquals(listOf(201, 202), savedIds(context, "seriesIds").sorted())
        assertEquals(listOf(301, 302, 303, 305), savedIds(context, "channelsIds").sorted())
    }
}
