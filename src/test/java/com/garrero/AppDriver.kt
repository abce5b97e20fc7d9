package com.garrero

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garrero.application.SplashActivity
import com.garrero.modules.main.MainActivity
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.garrero.viewModels.OrderViewModel
import com.zalrofen.models.Address
import com.zalrofen.models.Authentication
import com.zalrofen.models.Billing
import com.zalrofen.models.Meta
import com.zalrofen.models.Order
import com.zalrofen.models.PaymentMethod
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.ShoppingCartItem
import com.zalrofen.models.User
import com.zalrofen.services.storage.SpStorage
import com.google.firebase.FirebaseApp
import com.zalrofen.services.ui.views.CustomEditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.time.Duration

/** Drives the app under Robolectric against the backend stand-in, the way a phone would. */
object AppDriver {

    /** Starts the backend stand-in where the app's setting (garrero_baseurl) points, with its data as loaded */
    fun startBackend() {
        BackendStandIn.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.garrero_baseurl)).port)
        BackendStandIn.reset()
        RxJavaPlugins.reset() // a test's rxClock ends here
    }

    /** Runs the main looper and its clock until [value] gives something other than null or false. */
    fun <T : Any> waitFor(seconds: Long = 20, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Advances Robolectric's main-looper clock by 100 ms, running posted and delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Excluding false lets a Boolean check be waited on; the result is then true.
            value()?.takeIf { it != false }?.let { return it }
            // The limit is wall-clock time, not looper time.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // Gives background threads, such as network calls, real time to finish.
            Thread.sleep(20)
        }
    }

    private var launched: ActivityController<out Activity>? = null

    /** Starts the launcher activity with location granted and returns the screen it hands over to. */
    fun launch(): Activity {
        // Robolectric starts no content provider of the manifest: start Firebase's as Android does
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        // Granted up front, so no permission prompt stops the launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE
        )
        // each launch is a new process: nothing chosen, located, signed in or shown yet
        MemoryStorage.apply { selectedRestaurant = null; shoppingCart = null; currentLocation = null; user = null }
        Analytics.lastScreenName = ""
        ModalUtils.isDialogShown = false
        Schedulers.shutdown() // the last launch's timers (a confirmation's polls) end with its process
        Schedulers.start()
        // The splash hands over by starting an activity, which Robolectric only records. That
        // activity is built here from the recorded intent, extras included.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = waitFor { shadowOf(splash).nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<Activity>
        // Kept for backgroundAndBack.
        return Robolectric.buildActivity(screen, next).setup().also { launched = it }.get()
    }

    /** The shown screen of type [T] (fragment or dialog, at any depth) once it has its view. */
    inline fun <reified T : Fragment> screen(activity: FragmentActivity): T = screen(activity, T::class.java)

    fun <T : Fragment> screen(activity: FragmentActivity, type: Class<T>): T {
        // Walks child fragment managers too, so nested fragments and dialogs are found. The last
        // match in add order wins.
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return waitFor { all(activity.supportFragmentManager).filterIsInstance(type).lastOrNull { it.isResumed && it.view != null } }
    }

    /** The row of [list] whose text view [id] shows [text], scrolling down to it. */
    fun row(list: RecyclerView, id: Int, text: String): View = waitFor {
        // Only attached rows are searched. Each round scrolls half a screen to bring later rows
        // in, and yields null so the wait goes on.
        list.children.firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text } ?: list.scrollBy(0, list.height / 2).let { null }
    }

    /** The view under [root] showing [text]. */
    fun View.find(text: String): View? =
        if ((this as? TextView)?.text?.toString() == text) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(text) }

    fun type(fragment: Fragment, id: Int, text: String) {
        // setText runs the field's text watchers as typing would.
        waitFor { fragment.view?.findViewById<CustomEditText>(id) }.editText.setText(text)
    }

    /** Clicks view [id] of [fragment] once it is enabled, a second after any earlier click (safe-click guard). */
    fun tap(fragment: Fragment, id: Int) = click(waitFor { fragment.view?.findViewById<View>(id)?.takeIf { it.isEnabled && it.hasOnClickListeners() } })

    fun click(view: View) {
        // Moves looper time past the one-second guard before clicking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        view.performClick()
    }

    fun tapDrawer(activity: FragmentActivity, option: Int) =
        click(row(activity.findViewById(R.id.navbar_list), R.id.inb_text, activity.getString(option)))

    /** Starts the backend and the app of a returning user on Home, signed in to the demo account if [signedIn]. */
    fun home(signedIn: Boolean = true): MainActivity {
        startBackend()
        // Marks onboarding as done, as it would be for a returning user.
        SpStorage.saveOnboarding(RuntimeEnvironment.getApplication())
        return (launch() as MainActivity).also { if (signedIn) signIn() }
    }

    fun text(screen: Fragment, id: Int) = screen.requireView().findViewById<TextView>(id).text.toString()

    /** Signs the stand-in's demo account in through the app's CustomerViewModel.login, as the login screen does. */
    fun signIn() {
        val vm = CustomerViewModel()
        vm.login(Authentication(1, "demo@garrero.test", "garrero123"))
        // Waits for the login response; a failed login stops the test.
        check(waitFor { vm.serverResponse.value }.isSuccessful == true)
    }

    /** Places a pickup order of a Classic Burger at restaurant 101 through the app's OrderViewModel, as checkout does. */
    fun placeOrder(customer: User = User()): Order {
        // The card number passes the Luhn check and the expiry year is far ahead.
        val card = PaymentMethod(type = "Visa", expMonth = 12, expYear = 2099, cardNumber = "4242424242424242", cvv = "123", address = Address(zip = "10001"))
        val item = ShoppingCartItem().apply { id = "1001-s"; name = "Classic Burger"; quantity = 1 }
        val vm = OrderViewModel()
        vm.submitOrder(ShoppingCart(restaurantId = "101", fulfillmentMethod = "pickup", meta = Meta("android_v3"), items = arrayListOf(item),
            customer = customer.copy(billing = Billing().apply { this.card = card })))
        return waitFor { vm.orderConfirmation.value }
    }

    /** Opens the side menu from Home's menu button and taps the row [item]. */
    fun navbar(main: FragmentActivity, item: Int) {
        main.findViewById<View>(R.id.home_menu).performClick()
        tapDrawer(main, item)
    }

    /** Swipes row [position] of [list] away through its ItemTouchHelper, as a finger would. */
    fun swipe(list: RecyclerView, position: Int) {
        val helper = (0 until list.itemDecorationCount).map(list::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().first()
        // The callback is private in ItemTouchHelper, so it is read by reflection. The row at
        // position must already be laid out.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
    }

    /** Sends the screen [launch] started to the background and brings it back, as the Home key and the app switcher do. */
    fun backgroundAndBack() {
        // The lifecycle order Android uses when an activity leaves the screen and returns.
        launched!!.pause().stop().restart().resume().postResume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** Puts Rx's computation clock (intervals, delays) in the test's hands until the next startBackend. */
    fun rxClock() = TestScheduler().also { clock -> RxJavaPlugins.setComputationSchedulerHandler { clock } }
}
