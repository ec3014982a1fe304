/*
 * Server stand-in: the app's backend cannot be had here, so this small HTTP server (the JDK's
 * com.sun.net.httpserver) takes its place on 127.0.0.1, at the port of the app's server setting
 * (R.string.server_url). Every answer is computed from stubs/data.json and the request; the media
 * it serves (intro video, streams, update apk, service image) are the placeholder files in
 * stubs/media/. It keeps a log of the requests it was asked.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    const val PAGE_SIZE = 5
    private val dir = File("stubs")
    var data = load()
    val requests = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null

    private fun load() = JSONObject(File(dir, "data.json").readText())

    /** Starts once, on 127.0.0.1 at the port of baseUrl. */
    @Synchronized
    fun start(baseUrl: String) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(baseUrl).port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newFixedThreadPool(4)
            start()
        }
    }

    /** Back to the data file as it is, with an empty request log. */
    fun reset() {
        data = load()
        requests.clear()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            requests += "${exchange.requestMethod} ${exchange.requestURI}${if (text.isBlank()) "" else " $text"}"
            val base = "http://${exchange.requestHeaders.getFirst("Host")}/"
            val stream = Regex("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.mp4").matchEntire(path)
            when {
                path == "/api/login" -> send(exchange, 200, login(body))
                path == "/api/restore" -> send(exchange, 200, restore(body))
                path == "/api/vpn_config" -> send(exchange, 200, data.getJSONObject("vpn"))
                path == "/api/version" -> send(exchange, 200, JSONObject().put("version", data.getString("version")).put("url", data.optString("url", base + "static/app/app_update.apk").ifEmpty { null }))
                path == "/api/bouquets" -> send(exchange, 200, bouquets(body.optJSONArray("ids") ?: JSONArray()))
                path == "/api/services" -> send(exchange, 200, services(query["kids"] == "true", query["special"] == "true", base))
                path == "/api/categories" -> send(exchange, 200, data.getJSONObject("categories").optJSONArray(query["type"] ?: "") ?: JSONArray())
                path == "/api/items" -> send(exchange, 200, items(query["type"] ?: "") { it.optInt("category_id") == query["category_id"]?.toIntOrNull() })
                path == "/api/provider_genres" -> send(exchange, 200, providerGenres(query["provider"] ?: ""))
                path == "/api/series" -> series(query["series_id"]?.toIntOrNull())
                    ?.let { send(exchange, 200, it) } ?: send(exchange, 404, JSONObject().put("message", "Unknown series"))
                path == "/api/search" -> send(exchange, 200, search(body))
                path.startsWith("/static/") -> sendFile(exchange, File(dir, "media/" + path.substringAfterLast("/")))
                stream != null -> {
                    val (kind, username, password, id) = stream.destructured
                    if (streamExists(kind, username, password, id.toInt())) sendFile(exchange, File(dir, "media/stream.mp4"))
                    else send(exchange, 404, JSONObject().put("message", "No such stream"))
                }
                else -> send(exchange, 404, JSONObject().put("message", "Not found"))
            }
        } catch (e: Exception) {
            send(exchange, 500, JSONObject().put("message", e.toString()))
        }
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    private fun ints(array: JSONArray) = (0 until array.length()).map { array.getInt(it) }
    private fun users() = objects(data.getJSONArray("users"))

    /** A request's non-empty string value, or null. */
    private fun given(body: JSONObject, key: String) = body.optString(key).takeIf { it.isNotEmpty() && !body.isNull(key) }

    private fun login(body: JSONObject): JSONObject {
        val code = body.optString("username").trim()
        if (code.isEmpty()) return JSONObject().put("success", false).put("message", "Please enter your activation code")
        val user = users().firstOrNull { it.getString("code") == code }
            ?: return JSONObject().put("success", false).put("message", "Invalid activation code")
        val deviceId = given(body, "device_id")
        if (deviceId != null && user.getString("device_id").let { it.isNotEmpty() && it != deviceId }) {
            return JSONObject().put("success", false).put("message", "This activation code is registered to another device")
        }
        val bouquetIds = ints(user.getJSONArray("bouquets"))
        val names = JSONObject()
        objects(data.getJSONArray("bouquets")).filter { it.getInt("id") in bouquetIds }.forEach { names.put(it.getString("name"), it.getInt("id")) }
        return JSONObject().put("success", true).put("user_id", user.getInt("user_id")).put("username", user.getString("username"))
            .put("password", user.getString("password")).put("exp_date", user.getString("exp_date"))
            .put("vpn_status", user.getBoolean("vpn_status")).put("bouquet", names)
    }

    private fun restore(body: JSONObject): JSONObject {
        val deviceId = given(body, "device_id")
        val mac = given(body, "mac_address")
        val user = users().firstOrNull { (deviceId != null && it.getString("device_id") == deviceId) || (mac != null && it.getString("mac") == mac) }
            ?: return JSONObject().put("success", false).put("message", "No activation code is registered for this device")
        return JSONObject().put("success", true).put("username", user.getString("code"))
    }

    private fun bouquets(ids: JSONArray): JSONObject {
        val chosen = objects(data.getJSONArray("bouquets")).filter { it.getInt("id") in ints(ids) }
        val result = JSONObject()
        for (type in listOf("movies", "series", "channels")) {
            result.put("all_${type}_ids", JSONArray(chosen.flatMap { ints(it.getJSONArray(type)) }.distinct().sorted()))
        }
        return result
    }

    private fun services(kids: Boolean, special: Boolean, base: String) = JSONArray(
        objects(data.getJSONArray("services"))
            .filter { (kids && it.getBoolean("kids")) || (special && it.getBoolean("special")) }
            .map { service ->
                JSONObject().put("name", service.getString("name")).put("image_url", base + "static/services/" + service.getString("image")).apply {
                    for (key in listOf("movies_categories", "series_categories", "channels_categories")) put(key, service.getJSONArray(key))
                }
            }
    )

    /** The titles of one type that pass the filter, as list items: marked with their type, no seasons. */
    private fun items(type: String, filter: (JSONObject) -> Boolean) = JSONArray(
        objects(data.optJSONArray(type) ?: JSONArray()).filter(filter)
            .map { JSONObject(it.toString()).apply { remove("seasons"); put("type", type) } }
    )

    private fun providerGenres(provider: String): JSONArray {
        val titles = listOf("movies", "series").flatMap { objects(items(it) { title -> title.optString("provider") == provider }) }
        return JSONArray(titles.groupBy { it.getString("genre") }.map { (genre, list) -> JSONObject().put("name", genre).put("items", JSONArray(list)) })
    }

    private fun series(id: Int?) = objects(data.getJSONArray("series")).firstOrNull { it.getInt("id") == id }
        ?.let { JSONObject().put("id", it.getInt("id")).put("name", it.getString("name")).put("seasons", it.getJSONArray("seasons")) }

    private fun search(body: JSONObject): JSONObject {
        val query = body.optString("query").trim().lowercase()
        val ids = ints(body.optJSONArray("ids") ?: JSONArray())
        val page = body.optInt("page", 1).coerceAtLeast(1)
        val matches = objects(items(body.optString("type")) { it.getString("name").lowercase().contains(query) && it.getInt("id") in ids })
        return JSONObject().put("results", JSONArray(matches.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)))
            .put("page", page).put("has_more", page * PAGE_SIZE < matches.size).put("total", matches.size)
    }

    private fun streamExists(kind: String, username: String, password: String, id: Int): Boolean {
        if (users().none { it.getString("username") == username && it.getString("password") == password }) return false
        val ids = when (kind) {
            "live" -> objects(data.getJSONArray("channels")).map { it.getInt("id") }
            "movie" -> objects(data.getJSONArray("movies")).map { it.getInt("id") }
            else -> objects(data.getJSONArray("series")).flatMap { s -> objects(s.getJSONArray("seasons")).flatMap { objects(it.getJSONArray("episodes")) } }.map { it.getInt("id") }
        }
        return id in ids
    }

    private fun send(exchange: HttpExchange, status: Int, json: Any) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        respond(exchange, status, json.toString().toByteArray())
    }

    private fun sendFile(exchange: HttpExchange, file: File) {
        if (!file.isFile) return send(exchange, 404, JSONObject().put("message", "Not found"))
        exchange.responseHeaders.add("Content-Type", when (file.extension) {
            "mp4" -> "video/mp4"
            "png" -> "image/png"
            else -> "application/vnd.android.package-archive"
        })
        respond(exchange, 200, file.readBytes())
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
