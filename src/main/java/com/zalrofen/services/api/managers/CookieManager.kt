/*
 * Holds cookies in one list that OkHttp reads and writes from request threads; every method is
 * synchronized on the instance. The init block reloads what persistCookies last saved: one cookie
 * per line, its domain, a tab, then the cookie's text form.
 */
package com.zalrofen.services.api.managers

import android.content.Context
import com.zalrofen.services.storage.SpStorage
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Keeps the server's cookies; `persistCookies()` saves them so the session survives a restart. */
class CookieManager(private val context: Context) : CookieJar {

    private val cookies = ArrayList<Cookie>()

    init {
        // The domain is turned into an http URL only because Cookie.parse needs one; a line that
        // yields no URL or no cookie is skipped.
        SpStorage.getStringKey(context, KEY).lines().forEach { line ->
            val domain = line.substringBefore('\t')
            "http://$domain/".toHttpUrlOrNull()?.let { url ->
                Cookie.parse(url, line.substringAfter('\t'))?.let { cookies.add(it) }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A cookie with the same name, domain and path replaces the old one.
        cookies.forEach { new ->
            this.cookies.removeAll { it.name == new.name && it.domain == new.domain && it.path == new.path }
            // An already-expired cookie, as a server sends to delete one, removes the old copy and
            // adds nothing.
            if (new.expiresAt > System.currentTimeMillis()) this.cookies.add(new)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }

    @Synchronized
    fun persistCookies() {
        // Only cookies still live are written, newline-separated.
        SpStorage.saveStringKey(context, KEY, cookies.filter { it.expiresAt > System.currentTimeMillis() }
            .joinToString("\n") { "${it.domain}\t$it" })
    }

    @Synchronized
    fun removeAllCookies() {
        cookies.clear()
        SpStorage.clearKey(context, KEY)
    }

    companion object {
        private const val KEY = "cookies"
    }
}
