/*
 * Runs a two-stage onboarding screen and then hands off to MainActivity. Stage 1 shows the app
 * intro. Button 1 moves to stage 2, which swaps every text with a fade-and-slide animation and
 * advances the image pager. In stage 2, button 1 asks for location permissions and button 2 skips.
 * The onboardingStage field is the only state the click handlers share, and they read it to pick
 * their action. Every path ends in startApp, either directly or after one location fix that may
 * also preselect a restaurant.
 */
package com.garrero.modules.onboarding

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import com.garrero.R
import com.garrero.modules.main.MainActivity
import com.garrero.utils.navigation.ParentActivity
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.zalrofen.models.SearchLocation
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.utils.LocationProvider
import com.zalrofen.services.utils.RestaurantUtils
import com.google.android.gms.maps.model.LatLng
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_onboarding.*
import timber.log.Timber

class OnboardingActivity: ParentActivity() {

    override var screenName: String = "Onboarding"

    /**
     * Starts at 1 and is set to 2 only at the end of showStage2; nothing sets it back. The click
     * handlers ignore any other value, so button 2 does nothing at stage 1.
     */
    private var onboardingStage: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_onboarding)
        // Together with the transparent status bar, these flags let the layout draw behind the
        // status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // These calls must follow setContentView, because the synthetic view properties look up
        // views in the inflated layout.
        setupViewPager()
        showStage1()
        setupInteractions()
    }

    override fun onDestroy() {
        // Closes the loading modal that requestLocationPermission and startApp open, before the
        // activity is torn down.
        ModalUtils.dismissLoadingModal()

        super.onDestroy()
    }

    override fun navigate(resId: Int, args: Bundle?, navOptions: NavOptions) {
        // findNavController throws when no NavController is attached to nav_host_fragment; here
        // the failure is logged instead of crashing.
        try {
            findNavController(R.id.nav_host_fragment).navigate(resId, args, navOptions)

        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    private fun setupViewPager() {
        onboarding_image_viewpager.adapter = OnboardingPagerAdapter(this)

        onboarding_image_viewpager.setScrollDurationFactor(3.0)

        // Returning true consumes every touch event, so the user cannot swipe; pages change only
        // through setCurrentItem in showStage2.
        onboarding_image_viewpager.setOnTouchListener { _, _ ->
            // Disable scroll
            true
        }
    }

    private fun setupInteractions() {
        onboarding_button_1.setOnSafeClickListener {
            when (onboardingStage) {
                1 -> {
                    showStage2()
                }
                2 -> {
                    requestLocationPermission()
                }
            }
        }

        onboarding_button_2.setOnSafeClickListener {
            when (onboardingStage) {
                2 -> {
                    startApp()
                }
            }
        }
    }

    private fun showStage1() {
        onboarding_title.text = getString(R.string.app_name)
        onboarding_body.text = getString(R.string.onboarding_restaurant_body)
        onboarding_button_1.text = getString(R.string.get_started)
        onboarding_button_2.visibility = View.INVISIBLE
    }

    private fun showStage2() {
        // Each of the four views follows the same pattern: fade to alpha 0 over 300 ms, then jump
        // 30 px right and take the new text, then slide back by -30 while alphaBy(1f) brings alpha
        // from 0 to 1. For example, translationX goes 0 → 30 → 0, so the new text appears to slide
        // in from the right.
        onboarding_title.animate()
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                onboarding_title.translationX += 30f
                onboarding_title.text = getString(R.string.onboarding_location_title)
                onboarding_title.animate()
                    .alphaBy(1f)
                    .translationXBy(-30f)
                    .setDuration(300)
                    .start()
            }
            .start()

        onboarding_body.animate()
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                onboarding_body.translationX += 30f
                onboarding_body.text = getString(R.string.onboarding_location_body)
                onboarding_body.animate()
                    .translationXBy(-30f)
                    .alphaBy(1f)
                    .setDuration(300)
                    .start()
            }
            .start()

        onboarding_button_1.animate()
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                onboarding_button_1.translationX += 30f
                onboarding_button_1.text = getString(R.string.onboarding_location_share_location)
                onboarding_button_1.animate()
                    .translationXBy(-30f)
                    .alphaBy(1f)
                    .setDuration(300)
                    .start()
            }
            .start()

        onboarding_button_2.animate()
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                onboarding_button_2.translationX += 30f
                onboarding_button_2.text = getString(R.string.skip_for_now)
                // The button has been INVISIBLE since showStage1 and becomes visible here while
                // its alpha is still 0, so it fades in rather than popping up.
                onboarding_button_2.visibility = View.VISIBLE
                onboarding_button_2.animate()
                    .translationXBy(-30f)
                    .alphaBy(1f)
                    .setDuration(300)
                    .start()
            }
            .start()

        // The pager and the stage change run straight away, in parallel with the animations. A tap
        // on button 1 during the fade therefore already takes the stage 2 branch.
        onboarding_image_viewpager.setCurrentItem(1, true)

        onboardingStage = 2
    }

    private fun requestLocationPermission() {
        try {
            // The modal is not dismissed here; startApp shows it again and onDestroy closes it.
            ModalUtils.showLoadingModal(this)

            // requestEach emits one Permission per requested name, in order. take(1) keeps only
            // the first, so the branch below depends on the coarse location result alone.
            RxPermissions(this)
                .requestEach(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE
                )
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { permission ->
                        if (permission.granted) {
                            Timber.e("granted permission")
                            getCurrentLocationAndStartApp()

                        } else {
                            // A refusal still finishes onboarding; only the location step is
                            // skipped.
                            startApp()
                            Timber.e("Permission is not granted")
                        }
                    },

                    { error ->
                        startApp()
                        Timber.e(error)
                    }
                )

        } catch (ex: IllegalStateException) {
            // If setting up the request throws IllegalStateException, onboarding still ends here.
            startApp()
            Timber.e("CAUGHT $ex")
        }
    }

    private fun getCurrentLocationAndStartApp() {
        LocationProvider.requestSingleUpdate(this) { isSuccessful, location ->
            if (isSuccessful && location != null) {
                // Stored in MemoryStorage, so the next screen can read it as the current location.
                MemoryStorage.currentLocation = SearchLocation(
                    isCurrentLocation = true,
                    latLng = LatLng(location.latitude, location.longitude)
                )

                // A restaurant is chosen only when none is selected yet: the first entry of the
                // sorted company locations. A null or empty list falls through to the startApp
                // call below.
                if (MemoryStorage.selectedRestaurant == null) {
                    val availableLocations = RestaurantUtils.getSortedRestaurantLocations(MemoryStorage.company?.locations, MemoryStorage.currentLocation)

                    val firstClosestLocation = availableLocations?.firstOrNull()

                    if (firstClosestLocation != null) {
                        MemoryStorage.selectedRestaurant = firstClosestLocation
                        startApp(showLoading = true)
                        // This return prevents a second startApp call from the line below.
                        return@requestSingleUpdate
                    }
                }
            }

            // Reached when the fix fails, when the location is null, when a restaurant was already
            // selected, or when no location was found.
            startApp(showLoading = true)
        }
    }

    private fun startApp(showLoading: Boolean = true) {
        ModalUtils.showLoadingModal(this)

        // The onboarding flag is saved before MainActivity starts. overridePendingTransition must
        // come right after startActivity for the slide animation to apply. finish then removes
        // this screen, so Back does not return to it.
        SpStorage.saveOnboarding(this)

        startActivity(MainActivity::class.java, true)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

        finish()
    }
}
