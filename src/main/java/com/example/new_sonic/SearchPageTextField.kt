/*
 * Renders a single-line search field. Each edit stores the new text in the caller's searchText
 * state and restarts a search job. The results list, page, hasMoreResults and isLoading are state
 * objects owned by the caller and passed to runSearch, so the screen that reads them sees whatever
 * runSearch writes. The current search job is kept in debounceJob, which lets the next keystroke
 * cancel it before launching a new one in the caller's coroutine scope.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every constructor parameter is held by reference, so this field and the screen that creates it
 * share the same query, job and result state. Rebuilding the class with the same state objects
 * keeps the search going.
 */
class SearchPageTextField(
    private val searchText: MutableState<String>,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val coroutineScope: CoroutineScope,
    private val ids: List<Int>,
    private val type: String,
    private val apiService: ApiService,
    private val debounceJob: MutableState<Job?>,
    private val searchResults: SnapshotStateList<Map<String, Any?>>,
    private val page: MutableIntState,
    private val hasMoreResults: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>
    ) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        TextField(
            value = searchText.value,
            onValueChange = {
                searchText.value = it
                // Cancel the pending search and start a new one for the latest query
                debounceJob.value?.cancel()
                debounceJob.value = coroutineScope.launch {
                    // The job uses it, the text from this particular edit, rather than reading
                    // searchText.value later. For example, typing "ab" launches a search for "a"
                    // and then one for "b" (after cancelling the first), so each job searches for
                    // the query that started it.
                    runSearch(it,searchResults,page,hasMoreResults, isLoading, ids,type,apiService)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .focusRequester(focusRequester)
                .clip(RoundedCornerShape(16.dp)),
            readOnly = false,
            textStyle = LocalTextStyle.current.copy(color = Color.White),
            placeholder = {
                Text("Search", color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp)
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Search",
                    tint = Color.White.copy(alpha = 0.9f),
                    modifier = Modifier.size(24.dp)
                )
            },
            isError = false,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ),
            keyboardActions = remember(keyboardController) {
                // The actions are remembered per keyboardController and rebuilt only when the
                // controller changes. Done only hides the keyboard and starts no search, because a
                // search already runs after every edit; with a null controller, Done does nothing.
                KeyboardActions(
                    onDone = { keyboardController?.hide()
                    }
                )
            },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color(0xFF494545).copy(alpha = 0.8f),
                unfocusedContainerColor = Color(0xFF494545).copy(alpha = 0.8f),
                cursorColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}
