/*
 * Extends the shared parent activity with an app-wide background timer and forwarding of activity
 * results to fragments. After a subclass calls setupLifeCycleObserver, each app stop records a
 * timestamp. The next app start compares the elapsed milliseconds with the menu_reload_interval
 * resource and calls onReloadRequired once that value is reached. Fragments added through
 * registerFragmentForOnActivityResult receive every onActivityResult this activity gets until they
 * are unregistered.
 */
package com.garrero.utils.navigation

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.garrero.R
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit
import timber.log.Timber

abstract class BaseActivity : ParentActivity() {

    private var backgroundTime: LocalDateTime? = null
    private var reloadRequired = false
    var overrideBackKey: (() -> Unit)? = null
    abstract fun onReloadRequired()
    private val onActivityResultFragmentList = ArrayList<Fragment>()
    private var processObserver: LifecycleObserver? = null


    fun registerFragmentForOnActivityResult(fragment: Fragment) {
        // Removing first keeps one entry per fragment, so a repeated registration moves it to the
        // end instead of delivering results twice.
        onActivityResultFragmentList.remove(fragment)
        onActivityResultFragmentList.add(fragment)
    }

    fun unregisterFragmentForOnActivityResult(fragment: Fragment) {
        onActivityResultFragmentList.remove(fragment)
    }


    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Timber.e("Trimming Memory")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Timber.e("Low Memory")
        System.gc()
    }

    /**
     * set up application life cycle observer
     */
    protected fun setupLifeCycleObserver() {
        processObserver = object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onMoveToForeground() {
                // This is null until the first stop, so the first start never triggers a reload.
                // For example, a stop at 10:00:00 and a start at 10:05:00 give a delta of 300000,
                // which reloads when the resource is at most 300000.
                backgroundTime?.let { back ->
                    val delta =
                        back.until(LocalDateTime.now(), ChronoUnit.MILLIS)
                    val reloadInterval = resources.getInteger(R.integer.menu_reload_interval)
                    Timber.e("Value is $delta")
                    if (delta >= reloadInterval) {
                        reloadRequired = true
                        onReloadRequired()
                    }
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onMoveToBackground() {
                reloadRequired = false
                backgroundTime = LocalDateTime.now()
            }
        }
        // ProcessLifecycleOwner reports the whole app, so switching between this app's activities
        // does not count as going to the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver!!)
    }

    override fun onDestroy() {
        // Detaching here stops the process-wide owner from calling into this activity after it is
        // destroyed.
        processObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        super.onDestroy()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Fragments are called in registration order, after the activity's own handling.
        onActivityResultFragmentList.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Override this method to refresh view pager fragments
     */
    open fun updateViewPagerFragments() {

    }
}
