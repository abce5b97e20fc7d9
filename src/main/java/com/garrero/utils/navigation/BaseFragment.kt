/*
 * Base for screen fragments. It sends Back to an overridable onBackPressed, which by default pops
 * the nav stack, and sets the status bar icon style on resume. It also logs screen analytics and
 * delivers saved-state results. Results reach the fragment whose class name is the destination
 * label, or the top-level view pager fragment when the destination is mainFragment. Navigation
 * goes through ParentActivity, like the dialog base.
 */
package com.garrero.utils.navigation

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import com.garrero.R
import com.garrero.utils.analytics.Analytics

/**
 * statusBarColor values: SC_LIGHT sets the light status bar flag, and any other value, including
 * SC_DARK and null, clears it.
 */
const val SC_LIGHT = 1
const val SC_DARK = 0

abstract class BaseFragment : Fragment() {

    companion object {
        /**
         * An argument under this key overrides the back stack label as parentName.
         */
        const val parentNameKey = "pKey"
        const val resultKey = "resultKey"
    }

    open var screenName: String = "NA"
    open var autoTrackViewScreenAnalytics: Boolean = true
    open var isViewPager: Boolean = false
    open var isFullScreen: Boolean = false
    @StatusBarColor
    open var statusBarColor: Int? = null
    var backPressCallback: OnBackPressedCallback? = null
    val handler = Handler(Looper.getMainLooper())

    // home and menu pages sit outside the nav host, so the activity's host serves every fragment
    val navController: NavController?
        get() = try {
            requireActivity().findNavController(R.id.nav_host_fragment)
        } catch (e: Exception) {
            null
        }

    val router: BaseRouter?
        get() = activity as? BaseRouter

    val parentName: String?
        get() = arguments?.getString(parentNameKey)
            ?: navController?.previousBackStackEntry?.destination?.label?.toString()

    private val destinationListener = NavController.OnDestinationChangedListener { _, destination, _ ->
        checkForResults(destination)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is enabled from the start and tied to viewLifecycleOwner, so it goes away
        // with the view, and every Back while the view exists reaches onBackPressed.
        backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBackPressed()
        }.also { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
        navController?.addOnDestinationChangedListener(destinationListener)
    }

    override fun onDestroyView() {
        navController?.removeOnDestinationChangedListener(destinationListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // View pager pages leave the status bar unchanged on resume.
        if (!isViewPager) updateStatusBarColor()
        if (autoTrackViewScreenAnalytics) Analytics.viewScreen(screenName, parentName)
        navController?.currentDestination?.let { checkForResults(it) }
    }

    // results reach the destination's own fragment; those of mainFragment reach the view pager holding the pages
    private fun checkForResults(destination: NavDestination) {
        // Example: a pager fragment with no parent fragment and isViewPager true receives results
        // when the destination is mainFragment, whatever its label.
        if (destination.label == javaClass.simpleName || (parentFragment == null && isViewPager && destination.id == R.id.mainFragment)) {
            NavigationUtils.checkForSaveStateChanges(navController) { success, data ->
                if (success) updateParentFragmentWithSuccess(*data)
            }
        }
    }

    @Suppress("DEPRECATION")
    fun updateStatusBarColor() {
        val decorView = activity?.window?.decorView ?: return
        // The light status bar flag exists only from API 23 (M); on older versions nothing
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The bitwise or and the and-with-inverse change only the light status bar bit and
            // keep the other visibility flags.
            decorView.systemUiVisibility = if (statusBarColor == SC_LIGHT)
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    /**
     * Default Back behaviour; override to intercept it.
     */
    open fun onBackPressed() {
        navController?.popBackStack()
    }

    /**
     * Does nothing if the activity is not a ParentActivity.
     */
    fun navigate(resId: Int, bundle: Bundle? = null, navOptions: NavOptions = NavigationUtils.getNavOption()) {
        (activity as? ParentActivity)?.navigate(resId, bundle, navOptions)
    }

    /**
     * Override this method to receive the result of the screen above
     */
    open fun updateParentFragmentWithSuccess(vararg data: Any?) {

    }

    /**
     * Override this method to refresh view pager fragments
     */
    open fun updateViewPagerFragments() {

    }
}
