/*
 * Checks the app's start-up path. Each test may first seed SharedPreferences, StubServer.data or
 * the device id, then launches MainActivity through AppTest and waits on the login or home screen
 * with the ComposeDriver. The assertions read what the app left behind: prefs, the request log
 * StubServer keeps, toasts, and the download and activity shadows. AppTest's startServer reloads
 * StubServer.data before each test, so any put on it here lasts for that test only.
 */
package com.example.new_sonic

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SplashLoginTest : AppTest() {
    @Test
    fun splashWithoutSavedCodeOpensLogin() {
        launch()
        ui.waitFor("Activation code")
        // The manifest's "1.0" is padded to the server's "1.0.0": no update is offered.
        assertFalse(ui.exists("Update Available"))
        // StubServer logs each request as "METHOD URI", so a prefix match finds the intro video
        // fetch whatever follows the path.
        assertTrue(StubServer.requests.any { it.startsWith("GET /static/app/app_intro.mp4") })
    }

    @Test
    fun offlineSplashStillOpensLogin() {
        // No network: every connection goes to a proxy that refuses it, so the intro and the
        // version check both fail.
        val default = ProxySelector.getDefault()
        // The default selector is process-wide, so it is put back in finally. Otherwise later
        // tests in the same JVM would lose every connection as well.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            // connectFailed only notifies the selector. This one keeps no state, so every retry is
            // handed the same proxy.
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            launch()
            ui.waitFor("Activation code")
        } finally {
            ProxySelector.setDefault(default)
        }
    }

    @Test
    fun newerVersionWithoutUrlIsNotOffered() {
        // StubServer turns an empty url into a null url, so the newer version arrives with no link
        // to download.
        StubServer.data.put("version", "1.1.0").put("url", "")
        launch()
        ui.waitFor("Activation code")
        assertFalse(ui.exists("Update Available"))
    }

    @Test
    fun savedCodeLogsInAndUpdatesIdBoolMap() {
        // Id 1 is stored as switched off and id 99 is stored as on. The assertion below expects
        // the server's current ids for this account to be 1, 2, 3 and 10.
        prefs.edit().putString("activation_code", "111111").putString("id_bool_map", """{"1":false,"99":true}""").apply()
        launch()
        ui.waitFor("Live TV")
        assertEquals("user1", prefs.getString("username", null))
        // Gone ids dropped, new ids enabled, the user's choice kept.
        assertEquals(mapOf("1" to false, "2" to true, "3" to true, "10" to true), JSONObject(prefs.getString("id_bool_map", "")!!).toMap())
    }

    @Test
    fun refusedSavedCodeReturnsToLoginWithServerMessage() {
        prefs.edit().putString("activation_code", "999999").apply()
        launch()
        ui.waitFor("Activation code")
        // The toast shows the server's message unchanged, so this assert is tied to StubServer's
        // wording for an unknown code.
        assertEquals("Invalid activation code", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newVersionDownloadsAndInstalls() {
        // 1.1.0 is newer than the padded 1.0.0, so the update dialog appears. ui.click waits up to
        // 30 s for its Download button.
        StubServer.data.put("version", "1.1.0")
        launch()
        ui.click("Download")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The request is enqueued off the test thread. Each pass settles two frames (100 ms of
        // looper time) only while the shadow DownloadManager has no request, so this waits at most
        // about 10 s of looper time.
        repeat(100) { if (shadowOf(manager).requestCount == 0) ui.settle(2) }
        // This takes the first row of the query, so it relies on the enqueue above being the only
        // download.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(manager).getRequest(id))
        assertTrue(request.uri.toString().endsWith("/static/app/app_update.apk"))
        // Robolectric's download service does not download: the test does its work.
        val apk = URL(request.uri.toString()).readBytes()
        // A total size, half the bytes and RUNNING let the app's progress poll show the halfway
        // text. For a 1001-byte file, both the Int and the Long halves round down to 500, giving
        // "Downloaded: 500 B / 1001 B".
        request.totalSize = apk.size.toLong()
        request.bytesSoFar = apk.size / 2L
        request.status = DownloadManager.STATUS_RUNNING
        ui.waitFor("Downloaded: ${apk.size / 2} B / ${apk.size} B")
        // The file is written before the status turns SUCCESSFUL, so the install step finds a
        // complete apk when it reacts.
        File(context.getExternalFilesDir("Download"), "app_update.apk").writeBytes(apk)
        request.bytesSoFar = apk.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        val app = context as Application
        var intent: Intent? = null
        // Reading nextStartedActivity removes it from the shadow's list, so polling stops at the
        // first intent found, which is the installer.
        repeat(100) { if (intent == null) { ui.settle(2); intent = shadowOf(app).nextStartedActivity } }
        assertNotNull(intent)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        // The installer gets a content URI under the app's provider authority, not a file path.
        assertEquals("content://com.example.new_sonic.provider/downloads/app_update.apk", intent!!.data.toString())
    }

    @Test
    fun rightCodeStoresAccountAndOpensHome() {
        loginToHome("111111")
        assertEquals("user1", prefs.getString("username", null))
        assertEquals("pass1", prefs.getString("password", null))
        assertEquals("111111", prefs.getString("activation_code", null))
        // After a fresh login there are no earlier choices to keep, so every id comes back
        // enabled.
        assertEquals(mapOf("1" to true, "2" to true, "3" to true, "10" to true), JSONObject(prefs.getString("id_bool_map", "")!!).toMap())
        // This only checks that a VPN config was fetched and stored, by looking for one of its
        // keys.
        assertTrue(prefs.getString("vpn_config", "")!!.contains("address="))
    }

    @Test
    fun wrongAndEmptyCodesShowServerMessage() {
        launch()
        ui.waitFor("Activation code")
        // toastAfter resets the shadow before clicking, so the second assert cannot see the first
        // message.
        assertEquals("Please enter your activation code", toastAfter { ui.click("Login") })
        // typeInto fills the first node that accepts SetText, which here is the activation code
        // field.
        ui.typeInto("000000")
        assertEquals("Invalid activation code", toastAfter { ui.click("Login") })
        assertTrue(ui.exists("Activation code"))
    }

    @Test
    fun restoreFindsThisDevicesCodeAndLogsIn() {
        // StubServer's restore looks for a user whose device_id equals this id. The test expects
        // that user's code to be 111111.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "robo-device-1")
        launch()
        ui.click("Recover")
        ui.waitFor("Live TV")
        assertEquals("111111", prefs.getString("activation_code", null))
    }

    @Test
    fun restoreOfUnknownDeviceShowsServerMessage() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "unknown-device")
        launch()
        assertEquals("No activation code is registered for this device", toastAfter { ui.click("Recover") })
    }

    /**
     * Clears ShadowToast, runs action, then settles two frames at a time, up to 200 times, until a
     * toast appears. It returns null if none came in that time.
     */
    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        repeat(200) { if (ShadowToast.getTextOfLatestToast() == null) ui.settle(2) }
        return ShadowToast.getTextOfLatestToast()
    }
}
