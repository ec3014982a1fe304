/*
 * Every backend call goes through one suspend helper. It opens an HttpURLConnection on the IO
 * dispatcher, sends a POST with a JSON body when a body is given and a GET otherwise, and returns
 * the raw response text. getObject and getList parse that text into a map or a list of maps. Each
 * public endpoint method only builds a path, a query string or a body for them. streamUrl does no
 * I/O: it joins the base URL, the stream kind, the account saved in AppPrefs and the id into a
 * playback address.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend's HTTP API. The base URL is the app's one server setting (R.string.server_url).
 * JSON objects come back as maps through JSONObject.toMap(); arrays inside them stay JSONArray.
 */
class ApiService(private val context: Context) {
    /**
     * Paths are appended straight to this string with no separator, so "api/login" and the stream
     * paths form a valid URL only when the setting ends with a slash.
     */
    private val baseUrl = context.getString(R.string.server_url)

    private suspend fun request(path: String, body: Map<String, Any?>? = null): String = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) }
        }
        // Codes of 400 and above are read from the error stream, so a failed request returns its
        // body text here instead of throwing; the JSON parsing in the caller decides what happens
        // next.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        stream.bufferedReader().use { it.readText() }.also { connection.disconnect() }
    }

    private suspend fun getObject(path: String, body: Map<String, Any?>? = null): Map<String, Any> =
        JSONObject(request(path, body)).toMap()

    private suspend fun getList(path: String): List<Map<String, Any>> {
        val array = JSONArray(request(path))
        // Every element must be a JSON object: getJSONObject throws on any other element, and the
        // whole list fails.
        return (0 until array.length()).map { array.getJSONObject(it).toMap() }
    }

    suspend fun loginWithCode(params: Map<String, Any>) = getObject("api/login", params)

    suspend fun restoreWithDeviceId(androidId: String?, macAddress: String?) =
        getObject("api/restore", mapOf("device_id" to androidId, "mac_address" to macAddress))

    suspend fun getVpnConfig(version: Int) = getObject("api/vpn_config?version=$version")

    suspend fun getVersion() = getObject("api/version")

    /**
     * The ids are wrapped in a JSONArray so that JSONObject(body) writes them as a JSON array.
     */
    suspend fun getBouquets(enabledIds: List<Int>) = getObject("api/bouquets", mapOf("ids" to JSONArray(enabledIds)))

    suspend fun getKidsSpecialService(kids: Boolean, special: Boolean) = getList("api/services?kids=$kids&special=$special")

    suspend fun getCategories(type: String) = getList("api/categories?type=$type")

    suspend fun getCategoryItems(type: String, categoryId: Int) = getList("api/items?type=$type&category_id=$categoryId")

    /**
     * Only the provider name is URL-encoded. The other query values in this class are Ints,
     * Booleans or type strings, and they are inserted as they are.
     */
    suspend fun getProviderGenres(provider: String) = getList("api/provider_genres?provider=${Uri.encode(provider)}")

    suspend fun getSeriesInfo(seriesId: Int) = getObject("api/series?series_id=$seriesId")

    suspend fun search(type: String, query: String, ids: List<Int>, page: Int) =
        getObject("api/search", mapOf("type" to type, "query" to query, "ids" to JSONArray(ids), "page" to page))

    /** A stream on the server, for the account saved at login: kind is "live", "movie" or "series". */
    fun streamUrl(kind: String, id: Int): String {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        return "$baseUrl$kind/${prefs.getString("username", "")}/${prefs.getString("password", "")}/$id.mp4"
    }
}
