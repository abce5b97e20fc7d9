/*
 * Base activity for the app's screens. Each creation can report screenName to Analytics and always
 * turns night mode off. startActivity launches another ParentActivity that carries this one's
 * launch extras plus the caller's class name. Subclasses supply navigate and may override the
 * result hooks.
 */
package com.garrero.utils.navigation

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.NavOptions
import com.garrero.utils.analytics.Analytics

abstract class ParentActivity : AppCompatActivity() {

    companion object {
        const val ACTIVITY_KEY = "activityKey"
    }

    /**
     * This value is reported as-is when autoTrackViewScreenAnalytics is true. Subclasses override
     * it, and the value in place when onCreate runs is the one sent.
     */
    open var screenName: String = "NA"
    open var autoTrackViewScreenAnalytics: Boolean = true

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later reads of intent use the newest one, including the
        // extras that startActivity forwards.
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        if (autoTrackViewScreenAnalytics) Analytics.viewScreen(screenName)
        // This is set on every creation, so night mode stays off whatever was chosen earlier.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (autoTrackViewScreenAnalytics) Analytics.viewScreen(screenName)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    abstract fun navigate(resId: Int, bundle: Bundle? = null, navOptions: NavOptions = NavigationUtils.getNavOption())

    fun startActivity(activity: Class<out ParentActivity>, clearStack: Boolean = false) {
        Intent(this, activity).apply {
            if (clearStack) addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Inside apply, intent refers to this activity's own launch intent, so its extras are
            // copied onto the new one.
            intent.extras?.let { putExtras(it) }
            // This is added after the copy, so it replaces any ACTIVITY_KEY carried over from the
            // old extras.
            putExtra(ACTIVITY_KEY, this@ParentActivity::class.java.simpleName)
            startActivity(this)
        }
    }


    /**
     * Override this method to return result or data to parent activity
     */
    open fun updateParentActivityWithSuccess(vararg data: Any?) {

    }

    /**
     * Override this method to return result or data to parent activity
     */
    open fun updateParentActivityWithFailure(vararg data: Any?) {

    }
}
