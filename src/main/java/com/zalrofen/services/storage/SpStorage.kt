/*
 * Reads and writes single values in one private SharedPreferences file, opened from the given
 * context on each call. Writes use apply, so they reach disk in the background but later reads see
 * them at once. A missing key reads as an empty string, 0 or false.
 */
package com.zalrofen.services.storage

import android.content.Context
import android.content.SharedPreferences

object SpStorage {

    private const val ONBOARDED = "onboarded"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("zalrofen", Context.MODE_PRIVATE)

    fun getStringKey(context: Context, key: String): String = prefs(context).getString(key, null) ?: ""

    fun saveStringKey(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun clearKey(context: Context, key: String) = prefs(context).edit().remove(key).apply()

    fun getIntKey(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun saveIntKey(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getBooleanKey(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

    fun saveBooleanKey(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    /**
     * False until saveOnboarding has run, since a missing key reads as false.
     */
    fun hasOnboarded(context: Context): Boolean = getBooleanKey(context, ONBOARDED)

    fun saveOnboarding(context: Context) = saveBooleanKey(context, ONBOARDED, true)
}
