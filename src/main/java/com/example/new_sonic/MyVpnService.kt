/*
 * Runs the VPN tunnel as a foreground service. Each start reads a text config from the intent,
 * publishes a notification naming the user, builds the interface and swaps it in for any earlier
 * one. onDestroy closes whatever tunnel is open.
 */
package com.example.new_sonic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress

/**
 * The VPN that VpnManager starts: it goes to the foreground with a notification and builds the
 * tunnel interface from the config's "address", "route" and "dns" lines (key=value, an address or
 * route as ip/prefix).
 */
class MyVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = intent?.getStringExtra("config")
        // A restart after START_STICKY delivers a null intent, so it also lands here and the
        // service stops itself.
        if (config.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val username = intent.getStringExtra("username") ?: ""
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            1,
            Notification.Builder(this, "vpn")
                .setContentTitle("VPN connected")
                .setContentText(username)
                .setSmallIcon(R.drawable.logo)
                .build()
        )

        val builder = Builder().setSession(username)
        config.lines().map { it.split("=", limit = 2) }.filter { it.size == 2 }.forEach { (key, value) ->
            val address = value.trim().split("/")
            // A numeric address is parsed, never looked up.
            val ip = InetAddress.getByName(address[0])
            val prefix = address.getOrElse(1) { "32" }.toInt()
            when (key.trim()) {
                "address" -> builder.addAddress(ip, prefix)
                "route" -> builder.addRoute(ip, prefix)
                "dns" -> builder.addDnsServer(ip)
            }
        }
        // The old descriptor is closed before establish, so a second start replaces the interface.
        // establish returns null when the app is not prepared as a VPN, which is why the field is
        // nullable.
        tunnel?.close()
        tunnel = builder.establish()
        Log.d("VPN", "Tunnel ${if (tunnel != null) "established" else "not established"} for $username")
        return START_STICKY
    }

    override fun onDestroy() {
        tunnel?.close()
        tunnel = null
        super.onDestroy()
    }
}
