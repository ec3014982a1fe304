/*
 * Handles Android's VPN permission check, starts and stops MyVpnService, and keeps a connected
 * flag in the private AppPrefs preferences. Permission has to be obtained first through
 * requestVpnPermission, because connect returns early without it. connect also needs a non-empty
 * vpn_config string already stored in those preferences. isConnected reports only the stored flag,
 * not the live state of the service.
 */
package com.example.new_sonic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.util.Log

class VpnManager(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /** هل تم منح الصلاحية؟ */
    fun isGranted(): Boolean {
        return try {
            // prepare returns null once this app has been approved; any other result, or an
            // exception, counts as not granted.
            VpnService.prepare(context) == null
        } catch (e: Exception) {
            false
        }
    }

    /** هل الـ VPN مفعل (حسب SharedPreferences)؟ */
    fun isConnected(): Boolean {
        return prefs.getBoolean("vpn_connected", false)
    }

    /** طلب صلاحية VPN من الأكتفتي */
    fun requestVpnPermission(activity: Activity, requestCode: Int) {
        val intent = VpnService.prepare(context)
        // A null intent means permission is already held, so nothing is shown. Otherwise the
        // user's answer comes back through the activity's result callback tagged with requestCode.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /** الاتصال بالـ VPN */
    fun connect(username: String) {
        if (!isGranted()) {
            Log.e("VPN", "VPN permission not granted")
            return
        }

        try {
            val config = prefs.getString("vpn_config", null)
            if(config.isNullOrEmpty()) {
                Log.e("VPN", "No VPN config found")
                return
            }

            Log.d("VPN", "Connecting VPN")
            val intent = Intent(context, MyVpnService::class.java).apply {
                putExtra("username", username)
                putExtra("password", username)
                putExtra("config", config)
            }

            // From API 26, a service started this way must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }

            saveVpnState(true)

        } catch (e: Exception) {
            Log.e("VPN", "Error starting VPN", e)
            saveVpnState(false)
        }
    }

    /** قطع اتصال الـ VPN */
    fun disconnect() {
        val intent = Intent(context, MyVpnService::class.java)
        context.stopService(intent)
        saveVpnState(false)
    }

    /** حفظ حالة VPN */
    private fun saveVpnState(connected: Boolean) {
        prefs.edit().putBoolean("vpn_connected", connected).apply()
    }
}
