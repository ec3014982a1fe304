/*
 * Exercises the drawer's User info and VPN entries after a full login. Each test goes through
 * loginToHome, dismisses "OK, got it", then picks an entry from Menu. VPN behaviour is read from
 * Robolectric's shadows, which record started and stopped services and activities started for a
 * result, and from VpnManager.isConnected.
 */
package com.example.new_sonic

import android.app.Application
import android.content.Intent
import android.net.VpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class UserInfoVpnTest : AppTest() {
    private val app get() = context as Application

    private fun openDrawerEntry(entry: String) {
        ui.click("Menu")
        ui.click(entry)
    }

    @Test
    fun userInfoShowsAccountGoesBackAndLogsOut() {
        loginToHome()
        ui.click("OK, got it")
        openDrawerEntry("User info")
        ui.waitFor("Username: user1")
        ui.waitFor("Activation code: 111111")
        ui.waitFor("Subscription: Expire in")
        ui.click("Back")
        ui.waitFor("Live TV")
        openDrawerEntry("User info")
        ui.click("Log out")
        // Cancel must close the confirmation without logging out. The next Log out then opens it
        // again.
        ui.click("Cancel")
        assertFalse(ui.exists("Log out of this account?"))
        ui.click("Log out")
        ui.click("Confirm")
        ui.waitFor("Activation code")
        assertNull(prefs.getString("activation_code", null))
        assertNull(prefs.getString("username", null))
    }

    @Test
    fun connectWithoutConfigStartsNothing() {
        loginToHome()
        ui.click("OK, got it")
        // The login just stored a config. Removing it reaches the branch where none exists.
        prefs.edit().remove("vpn_config").commit()
        openDrawerEntry("VPN off")
        // Nothing is started, because the entry needs a stored config before it starts the
        // service.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(VpnManager(context).isConnected())
    }

    @Test
    fun vpnEntryAsksConsentThenConnectsAndDisconnects() {
        loginToHome()
        ui.click("OK, got it")
        // Not yet granted: the drawer asks for the system's consent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP"))
        openDrawerEntry("VPN off")
        val activity = controller().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VPN_REQUEST_CODE, consent.requestCode)
        // Cleared before the result arrives, so that a later prepare reports consent as given.
        ShadowVpnService.setPrepareResult(null)
        // RESULT_OK is delivered as if the user accepted. The assertions below expect this to
        // start MyVpnService with the stored config as its extra.
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null)
        val started = shadowOf(app).nextStartedService
        assertEquals(MyVpnService::class.java.name, started.component!!.className)
        assertEquals(prefs.getString("vpn_config", null), started.getStringExtra("config"))
        assertTrue(VpnManager(context).isConnected())

        // The service goes to the foreground and builds its tunnel from that config.
        val service = Robolectric.buildService(MyVpnService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("VPN connected", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

        openDrawerEntry("VPN on")
        // The label now reads "VPN on", and choosing it stops the service.
        assertEquals(MyVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(VpnManager(context).isConnected())
    }
}
