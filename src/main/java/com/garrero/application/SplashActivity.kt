/*
 * Runs the launch screen: it starts the Sift session, fades the splash view in, then creates the
 * view models and asks the customer view model to log in with the saved session. Three
 * SingleSubjects collect the payment key from the manifest, the first company value and the
 * outcome of the name check. Single.zip waits for all three before it configures Stripe and checks
 * the company. From there the flow either shows an out-of-service modal, or fetches the messaging
 * token and continues to onboarding or MainActivity. All of this shares state through
 * MemoryStorage and SpStorage.
 */
package com.garrero.application

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import com.garrero.R
import com.garrero.modules.checkout.editNameDialog.EditNameDialogFragment
import com.garrero.modules.main.MainActivity
import com.garrero.modules.onboarding.OnboardingActivity
import com.garrero.utils.navigation.ParentActivity
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CompanyViewModel
import com.garrero.viewModels.CustomerViewModel
import com.garrero.viewModels.ManifestViewModel
import com.garrero.viewModels.PushNotificationViewModel
import com.zalrofen.models.Company
import com.zalrofen.models.DeviceToken
import com.zalrofen.models.SearchLocation
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.utils.LocationProvider
import com.zalrofen.services.utils.RegexLibrary
import com.zalrofen.services.utils.RestaurantUtils
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessaging
import com.stripe.android.PaymentConfiguration
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject
import siftscience.android.Sift
import timber.log.Timber

class SplashActivity : ParentActivity() {
    internal lateinit var customerViewModel: CustomerViewModel
    internal lateinit var companyViewModel: CompanyViewModel

    /**
     * NewInstanceFactory builds each view model with its no-argument constructor, scoped to this
     * activity by the provider made in setupViewModels.
     */
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    private lateinit var viewModelProvider: ViewModelProvider
    private lateinit var manifestViewModel: ManifestViewModel
    internal lateinit var pushNotificationViewModel: PushNotificationViewModel

    /**
     * Completed by the company observer when no name edit is needed, or by the dialog callbacks
     * below. As a SingleSubject it keeps only its first value, so later calls are ignored.
     */
    private val editNameSubject = SingleSubject.create<Boolean>()

    override var screenName = "Launch"

    /**
     * Holds the zip subscription so onDestroy can dispose it and stop startup callbacks from
     * running on a destroyed activity.
     */
    internal val disposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // launch fraud reduction
        Sift.open(
            this,
            Sift.Config.Builder()
                .withAccountId(getString(R.string.sift_account_id))
                .withBeaconKey(getString(R.string.sift_beacon_ley))
                .build()
        )
        Sift.collect()

        setContentView(R.layout.activity_splash)

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Transparent status bar with the layout drawn behind it
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        // setupViewModels must run before loginWithSession because the lateinit view model fields
        // are only assigned there.
        animateView(appearing = true) {
            setupViewModels()
            customerViewModel.loginWithSession()
        }
    }

    override fun onResume() {
        super.onResume()
        Sift.resume(this)
    }

    override fun onPause() {
        super.onPause()
        Sift.pause()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so the pending zip subscription is disposed while the
        // activity is still valid.
        disposable.clear()
        super.onDestroy()
        Sift.close()
    }

    override fun updateParentActivityWithSuccess(vararg data: Any?) {
        // Only results tagged with EditNameDialogFragment's simple class name are handled; any
        // other first argument, or an empty call, is ignored.
        when (data.firstOrNull()) {
            EditNameDialogFragment::class.java.simpleName -> editNameSubject.onSuccess(true)
        }
    }

    override fun updateParentActivityWithFailure(vararg data: Any?) {
        when (data.firstOrNull()) {
            // A failed name edit still completes the subject, with false, so the zip is not left
            // waiting for it.
            EditNameDialogFragment::class.java.simpleName -> editNameSubject.onSuccess(false)
        }
    }

    override fun navigate(id: Int, bundle: Bundle?, navOptions: NavOptions) {
        // Any exception thrown while navigating is logged and the navigation is dropped, not
        // rethrown.
        try {
            findNavController(R.id.nav_host_fragment)
                .navigate(id, bundle, navOptions)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun animateView(appearing: Boolean, listener: () -> Unit) {
        runOnUiThread(SplashActivityAnimateViewClosure(this, appearing, listener))
    }

    private fun checkCompanyAndStartApp(company: Company) {
        val restaurantsAtLocations = company.locations;
        // A company with a null or empty locations list has nowhere to order from, so startup
        // stops at the out-of-service modal.
        if (restaurantsAtLocations == null || restaurantsAtLocations.isEmpty()) {
            displayOutOfService()
        } else {
            val restaurantStringId = SpStorage.getStringKey(MyApplication.appContext, "rsk");
            // Restores the restaurant saved under the "rsk" key. If no location has that id,
            // selectedRestaurant is left as it was.
            if(restaurantStringId.isNotEmpty()){
                company?.locations?.firstOrNull {
                    it.id == restaurantStringId
                }?.let { MemoryStorage.selectedRestaurant = it }
            }
            // startApp runs whether or not a saved restaurant was matched.
            startApp()
        }
    }

    private fun startApp() {
        // The token is sent paired with the logged-in credential's first value, which is null when
        // nobody is logged in. The completion listener runs after the token task finishes, whether
        // it succeeded or failed.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            pushNotificationViewModel.updateDeviceToken(
                DeviceToken(
                        MemoryStorage.loggedInCredential?.first,
                        token
                ))
        }.addOnCompleteListener(SplashActivityStartAppClosure2(this))
    }

    // region Navigation
    @SuppressLint("MissingPermission")
    fun proceedToStartAppWithLocationPermission() {
        // Requests a single location update from the location provider
        LocationProvider.requestSingleUpdate(this) { success, location ->
            if (success && location != null) {
                // Set the returned location to memory storage
                MemoryStorage.currentLocation = SearchLocation(
                        isCurrentLocation = true,
                        latLng = LatLng(
                                location.latitude,
                                location.longitude
                        )
                )
            } else {
                // On failure currentLocation keeps whatever value it held before, which may be
                // null.
                Timber.e("Could not get current location")
            }

            // Only when no restaurant is selected yet does the user's location pick one. A
            // selectedSearchLocation takes priority over the device location.
            if (MemoryStorage.selectedRestaurant == null) {
                // Read company and update selected restaurant to closest one
                val closestRestaurant = RestaurantUtils.getSortedRestaurantLocations(
                        restaurants = MemoryStorage.company?.locations,
                        searchLocation = MemoryStorage.selectedSearchLocation
                                ?: MemoryStorage.currentLocation
                )?.firstOrNull()

                // Both branches reach MainActivity; a missing closest restaurant only means
                // nothing is stored as selected.
                if (closestRestaurant != null) {
                    MemoryStorage.selectedRestaurant = closestRestaurant
                    proceedToMainActivity()
                } else {
                    proceedToMainActivity()
                }
            } else {
                proceedToMainActivity()
            }
        }
    }

    fun proceedToOnboardingActivity() {
        animateView(appearing = false) {
            startActivity(OnboardingActivity::class.java)
            // Fades out this activity and fades in onboarding; finish removes the splash from the
            // back stack.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }

    fun proceedToMainActivity() {
        animateView(appearing = false) {
            startActivity(MainActivity::class.java, true)
            // Zero animations replace the transition, since the splash view has already been
            // animated out.
            overridePendingTransition(0, 0)
            finish()
        }
    }
    // endregion Navigation

    private fun setupViewModels() {

        val companySubject = SingleSubject.create<Company>()
        val stripeSubject = SingleSubject.create<String>()

        // The provider is scoped to this activity, so every lookup below returns the same instance
        // for as long as it lives.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        companyViewModel = viewModelProvider[CompanyViewModel::class.java]
        customerViewModel = viewModelProvider[CustomerViewModel::class.java]
        manifestViewModel = viewModelProvider[ManifestViewModel::class.java]
        pushNotificationViewModel = viewModelProvider[PushNotificationViewModel::class.java]

        // Fetch app manifest
        manifestViewModel.fetchManifest()

        // region Company handling
        companyViewModel.company.observe(this, Observer { company ->

            MemoryStorage.company = company

            // Only the first company emitted reaches the zip, because the subject ignores later
            // values. MemoryStorage.company is still refreshed on every emission.
            companySubject.onSuccess(company)

            // For a logged-in user, a first or last name that fails nameValidation opens the
            // edit-name dialog. The dialog's result later completes editNameSubject through the
            // update callbacks.
            MemoryStorage.user?.let {
                // Name may be required - Verify before starting app
                if (!RegexLibrary.nameValidation.matches(it.firstName) ||
                        !RegexLibrary.nameValidation.matches(it.lastName)) {
                    navigate(
                            R.id.editNameDialogFragment,
                            EditNameDialogFragment.getBundle(it)
                    )
                } else {
                    // We're good. Continue.
                    editNameSubject.onSuccess(true)
                }
            } ?: kotlin.run {
                // This is a guest / no user. Continue.
                editNameSubject.onSuccess(true)
            }
        })
        // endregion Company handling

        companyViewModel.serverResponse.observe(this, SplashActivitySetupViewModelsClosure3(this))

        manifestViewModel.manifest.observe(this, Observer {
            // A null manifest yields a null ccpaUrl, which clears any stored value rather than
            // keeping a stale one.
            it?.ccpaUrl.let { ccpaUrl ->
                if (ccpaUrl.isNullOrEmpty()) {
                    SpStorage.clearKey(this, "ccpaUrlKey")
                } else {
                    SpStorage.saveStringKey(this, "ccpaUrlKey", ccpaUrl)
                }
            }

            // The payment key is chosen in order: the manifest's key, which is also saved; then
            // the key saved by an earlier session; then the bundled stripe_key resource. For
            // example, an empty manifest key plus a saved key returns the saved key unchanged.
            val paymentProcessorKey = it?.paymentProcessorKey.let { stripeKeyFromAws ->

                if (stripeKeyFromAws.isNullOrEmpty()) {

                    // No key in the manifest, reuse the one saved in a previous session
                    val stripeKeyFromPrevSession = SpStorage.getStringKey(
                        this,
                        "payment_processor_key"
                    )
                    // An empty stored value counts as no saved key.
                    if (stripeKeyFromPrevSession.isEmpty()) {

                        // fallback to hardcoded key
                        resources.getString(R.string.stripe_key)

                    } else {
                        stripeKeyFromPrevSession
                    }
                } else {
                    // Saved so a later launch whose manifest lacks a key can still use this one.
                    SpStorage.saveStringKey(
                        this,
                        "payment_processor_key",
                        stripeKeyFromAws
                    )
                    stripeKeyFromAws
                }
            }

           // Only the first manifest emission feeds the zip; later emissions still update the
           // stored keys but not the Stripe setup.
           stripeSubject.onSuccess(paymentProcessorKey)
        })
        customerViewModel.serverResponse.observe(this, SplashActivitySetupViewModelsClosure7(this))

        // Emits once, only after all three subjects have succeeded. If any one never completes,
        // the app never leaves the splash screen through this path.
        disposable.add(
                Single.zip(
                        stripeSubject,
                        companySubject,
                        editNameSubject,
                        SplashActivitySetupViewModelsClosure9
                ).subscribe(
                        {
                            // Stripe must be configured with the chosen key before the app
                            // proceeds, so it is done ahead of the company check.
                            PaymentConfiguration.init(
                                MyApplication.appContext,
                                it.first
                            )

                            // Receives the first company value, so the locations check uses that
                            // snapshot even if MemoryStorage.company is updated later.
                            checkCompanyAndStartApp(it.second)
                        },
                        SplashActivitySetupViewModelsClosure11
                )
        )
    }

    /**
     * isDismissable is false, so only the OK button can close the modal, and it ends this activity
     * instead of continuing startup.
     */
    fun displayOutOfService() {
        // Displays info modal advising company is out of service, closes the screen on OK
        ModalUtils.displayInfoModal(this,
                getString(R.string.out_of_service_title),
                getString(R.string.out_of_service_body),
                button_1_text = getString(R.string.ok),
                button_1_method = {
                    finish()
                },
                isDismissable = false
        )
    }

}
