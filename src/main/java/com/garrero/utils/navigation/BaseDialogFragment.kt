/*
 * Base for dialogs in the nav graph. It logs screen analytics on resume, finds the activity's nav
 * controller and sends navigation through ParentActivity. It also delivers results that dialogs
 * above it leave in the saved state. While the view exists, a destination listener and each resume
 * check whether the current destination is this dialog, and successful results go to
 * updateParentDialog. Dialogs return data to the one below with updatePreviousStackEntry.
 */
package com.garrero.utils.navigation

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import com.garrero.R
import com.garrero.utils.analytics.Analytics

abstract class BaseDialogFragment<T> : DialogFragment() {

    open var screenName: String = "NA"
    open var autoTrackViewScreenAnalytics: Boolean = true
    var isFirstTime: Boolean = true
    val handler = Handler(Looper.getMainLooper())

    /**
     * Any exception, for example requireActivity on a detached fragment, gives null, so every
     * caller uses ?. and silently does nothing.
     */
    val navController: NavController?
        get() = try {
            requireActivity().findNavController(R.id.nav_host_fragment)
        } catch (e: Exception) {
            null
        }

    /**
     * The parentNameKey argument takes priority; otherwise the label of the previous back stack
     * entry is used, and null if there is neither.
     */
    val parentName: String?
        get() = arguments?.getString(BaseFragment.parentNameKey)
            ?: navController?.previousBackStackEntry?.destination?.label?.toString()

    val dialogParentActivity: ParentActivity?
        get() = activity as? ParentActivity

    private val destinationListener = NavController.OnDestinationChangedListener { _, destination, _ ->
        checkForResults(destination)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added here and removed in onDestroyView, so a destroyed view never receives results.
        navController?.addOnDestinationChangedListener(destinationListener)
    }

    override fun onDestroyView() {
        navController?.removeOnDestinationChangedListener(destinationListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (autoTrackViewScreenAnalytics) Analytics.viewScreen(screenName, parentName)
        // Results are checked on resume as well as on destination changes.
        navController?.currentDestination?.let { checkForResults(it) }
    }

    private fun checkForResults(destination: NavDestination) {
        // This matches only when the graph labels the destination with the subclass's simple class
        // name, e.g. "LoginSignupDialogFragment".
        if (destination.label == javaClass.simpleName) {
            NavigationUtils.checkForSaveStateChanges(navController) { success, data ->
                if (success) updateParentDialog(*data)
            }
        }
    }

    fun navigate(resId: Int, bundle: Bundle? = null, navOptions: NavOptions = NavigationUtils.getNavOption()) {
        // Does nothing if the activity is not a ParentActivity.
        dialogParentActivity?.navigate(resId, bundle, navOptions)
    }

    fun updatePreviousStackEntry(success: Boolean, vararg data: Any?) {
        NavigationUtils.updatePreviousStackEntry(navController, success, *data)
    }

    fun updateStackEntry(entry: NavBackStackEntry?, success: Boolean, vararg data: Any?) {
        NavigationUtils.updateStackEntry(entry, success, *data)
    }

    fun getBackStackEntry(destinationId: Int): NavBackStackEntry? = navController?.safeGetBackStackEntry(destinationId)

    fun requestToShowKeyboard(view: View) {
        view.requestFocus()
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Uses the dialog's own window token, since a dialog has a window separate from the
     * activity's.
     */
    fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(dialog?.window?.decorView?.windowToken, 0)
    }

    /**
     * Override this method to receive the result of the dialog above
     */
    open fun updateParentDialog(vararg data: Any?) {

    }
}
