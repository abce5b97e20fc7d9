/*
 * Stateless helpers for the user agent string, a greeting by time of day and restarting the app.
 */
package com.garrero.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.garrero.application.SplashActivity
import org.threeten.bp.LocalTime

object AppUtils {

    fun getUserAgent(context: Context): String {
        // A null versionName becomes "1.0"; the rest of the string comes from the OS release and
        // the device model.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        return "Garrero/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    /**
     * Uses the device's local hour: 5 to 11 gives morning, 12 to 16 afternoon, and any other hour,
     * such as 4 or 17, evening.
     */
    fun getGreetingsForLoggedinUser(context: Context): String = when (LocalTime.now().hour) {
        in 5..11 -> "good morning"
        in 12..16 -> "good afternoon"
        else -> "good evening"
    }

    fun getGreetingsForNewUser(context: Context): String = "hello there"

    /**
     * Starts the app again from the splash screen with a new task
     */
    fun restartApp(activity: Activity) {
        // CLEAR_TASK together with NEW_TASK removes the current task's activities, so back cannot
        // return to them.
        activity.startActivity(Intent(activity, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }
}
