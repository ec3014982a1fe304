/*
 * Searches one content type. The composable owns all search state and hands it, along with its
 * coroutine scope and a slot for a pending job, to the text field, while runSearch fills the
 * result list page by page from the API. A second effect asks runSearch for the next page whenever
 * the last result scrolls into view. The state they share is page (the last page loaded),
 * hasMoreResults and isLoading.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Job
import org.json.JSONArray

/** Searches one type ("channels", "series" or "movies") among the ids the user's bouquets allow. */
@Composable
fun SearchScreen(navController: NavController, type: String) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    val isTV = remember { isTvDevice(context) }
    val searchText = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    // Loaded once per screen from the per-type key, for example moviesIds for type movies, and
    // sent with every search request.
    val ids = remember { savedIds(context, "${type}Ids") }
    val debounceJob = remember { mutableStateOf<Job?>(null) }
    val searchResults = remember { mutableStateListOf<Map<String, Any?>>() }
    val page = remember { mutableIntStateOf(0) }
    val hasMoreResults = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val atEnd by remember {
        // True only when results exist and the last visible row is the last result. With five
        // results, showing row 4 makes it true. derivedStateOf recomposes readers only when this
        // flag flips.
        derivedStateOf { searchResults.isNotEmpty() && listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == searchResults.lastIndex }
    }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Reaching the end of the list loads the next page.
    LaunchedEffect(atEnd, hasMoreResults.value) {
        // isLoading blocks a second page request while one is in flight. The effect restarts only
        // when atEnd or hasMoreResults changes, and leaving the screen cancels a running request.
        if (atEnd && hasMoreResults.value && !isLoading.value) {
            runSearch(searchText.value, searchResults, page, hasMoreResults, isLoading, ids, type, apiService, nextPage = true)
        }
    }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Column(Modifier.fillMaxSize().background(ScreenBackground).padding(16.dp)) {
        Box {
            SearchPageTextField(
                searchText, focusRequester, keyboardController, coroutineScope, ids, type, apiService,
                debounceJob, searchResults, page, hasMoreResults, isLoading
            )(this)
        }
        if (isLoading.value) CircularProgressIndicator(color = Color.White)
        // A blank query shows neither the spinner nor No results, so clearing the field leaves an
        // empty screen.
        if (!isLoading.value && searchText.value.isNotBlank() && searchResults.isEmpty()) {
            Text("No results", color = Color.White)
        }
        LazyColumn(state = listState) {
            items(searchResults) { item -> ItemCard(item, isTV) { openItem(navController, item) } }
        }
    }
}

/**
 * Asks the server for the titles of type matching query among ids: the first page replaces the
 * results, nextPage appends the page after the last one loaded. An empty query only clears them.
 */
suspend fun runSearch(
    query: String,
    searchResults: SnapshotStateList<Map<String, Any?>>,
    page: MutableIntState,
    hasMoreResults: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    ids: List<Int>,
    type: String,
    apiService: ApiService,
    nextPage: Boolean = false
) {
    // A fresh search empties the list and resets paging before anything else, so even a blank
    // query clears old results.
    if (!nextPage) {
        searchResults.clear()
        page.intValue = 0
        hasMoreResults.value = false
    }
    if (query.isBlank()) return
    isLoading.value = true
    try {
        // Asks for the page after the last one loaded: a fresh search asks for page 1 and the next
        // call asks for page 2.
        val response = apiService.search(type, query, ids, page.intValue + 1)
        val results = response["results"] as? JSONArray ?: JSONArray()
        for (i in 0 until results.length()) searchResults.add(results.getJSONObject(i).toMap())
        // page advances only after a response is parsed, so after a failure the next attempt asks
        // for the same page.
        page.intValue += 1
        // Paging continues only when has_more is exactly the boolean true; a missing or any other
        // value stops it.
        hasMoreResults.value = response["has_more"] == true
    } catch (e: Exception) {
        Log.e("runSearch", "Search failed", e)
    } finally {
        isLoading.value = false
    }
}
