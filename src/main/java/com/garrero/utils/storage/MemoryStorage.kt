/*
 * Holds session state in a process-wide singleton whose setters keep related values consistent and
 * announce changes through Rx subjects. Selecting a restaurant derives its state texts, then
 * either rebuilds the cart for it or refreshes the existing cart's menu time, and notifies
 * observers. Replacing the cart always fires the cart-change subject, while a new menu id or
 * recent order id flags Analytics to start an order. PublishSubjects reach only current
 * subscribers; the two BehaviorSubjects replay their latest value.
 */
package com.garrero.utils.storage

import com.amplitude.api.Amplitude
import com.garrero.application.MyApplication
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils
import com.zalrofen.models.Company
import com.zalrofen.models.Meta
import com.zalrofen.models.Optional
import com.zalrofen.models.OrderOptions
import com.zalrofen.models.PaymentMethod
import com.zalrofen.models.Restaurant
import com.zalrofen.models.RestaurantMenu
import com.zalrofen.models.SearchLocation
import com.zalrofen.models.ShoppingCart
import com.zalrofen.models.User
import com.zalrofen.services.storage.SpStorage
import com.zalrofen.services.utils.RestaurantUtils
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.Locale

import siftscience.android.Sift

import timber.log.Timber

object MemoryStorage {
    /*  Instance Variables */
    var user: User? = null
        set(value) {
            // normalize the curbside vehicle's type and color to upper case
            value?.curbside?.vehicle?.let { vehicle ->
                vehicle.vehicleType = vehicle.vehicleType.toUpperCase(Locale.getDefault())
                vehicle.color = vehicle.color.toUpperCase(Locale.getDefault())
            }
            field = value
            // RxJava 2 subjects reject null items, so the Optional wrapper lets logout still
            // notify subscribers with an empty value.
            userObservable.onNext(Optional(value))
        }
    var localCard: PaymentMethod? = null
        set(value) {
            // The passed object is flagged by apply and stored as is.
            field = value?.apply { isLocal = true }
        }
    var currentLocation: SearchLocation? = null
    var selectedSearchLocation: SearchLocation? = null
    var company: Company? = null
    var shoppingCart: ShoppingCart? = null
        set(value) {
            field = value
            invokeShoppingCartChangeObserver()
        }
    var restaurantMenu: RestaurantMenu? = null
        set(value) {
            // check and tell if menu is changed
            val menuChanged = value?.id != field?.id
            // menuChanged compares ids before this overwrite: old id 5 to new id 5 emits false, id
            // 5 to null emits true, null to null emits false.
            field = value

            // tell the menu change value
            this.menuChangedObservable.onNext(menuChanged)

            // set shouldStartOrder to true when menu is changed
            if (menuChanged) {
                // The flag is only ever raised here, never lowered.
                Analytics.shouldStartOrder = true
            }
        }

    /*  Observable */
    val userObservable: PublishSubject<Optional<User>> = PublishSubject.create()
    val menuChangedObservable: PublishSubject<Boolean> = PublishSubject.create()
    val selectedRestaurantObservable: PublishSubject<Restaurant> = PublishSubject.create()
    val shoppingCartChangeObservable: PublishSubject<Boolean> = PublishSubject.create()
    val pushNotificationObservable: PublishSubject<RemoteMessage> = PublishSubject.create()
    val menuAvailabilityObservable: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val recentOrderIdObservable: BehaviorSubject<Optional<String>> = BehaviorSubject.create()

    /*  Accessors */
    var loggedInCredential: Pair<String, String>? = null

    var recentOrderId: String? = null
        set(value) {
        // set shouldStartOrder when the recent order id changes
        if (value != field) {
            Analytics.shouldStartOrder = true
        }

        field = value

        // Emits on every assignment, even an unchanged one, and the BehaviorSubject keeps it for
        // later subscribers.
        recentOrderIdObservable.onNext(Optional(value))
    }

    var selectedRestaurant: Restaurant? = null
        set(value) {
        field = value
        value?.let {
            // The derived texts are written into the stored object itself.
            it.state = RestaurantUtils.getRestaurantState(it)
            it.fulfilmentText = RestaurantUtils.getFulfilmentTextForDetailsAPI(MyApplication.appContext, it)
        }

        // a cart of another restaurant is cleared, which already tells the observers
        val cartCleared = shoppingCart?.restaurantId != value?.id
        // cartCleared must be read before this call, because the rebuilt cart takes the new
        // restaurant's id and would then always compare equal.
        recreateShoppingCart()
        // Reset on every assignment, including re-selecting the same restaurant or null.
        selectedSearchLocation = null

        // Notify observers
        value?.let {
            SpStorage.saveStringKey(MyApplication.appContext, "rsk", it.id ?: "")
            if (!cartCleared) selectedRestaurantObservable.onNext(it)
        }
    }

    /*  Public Helper Methods */
    fun invokeShoppingCartChangeObserver() {
        shoppingCartChangeObservable.onNext(true)
    }

    private fun recreateShoppingCart() {
        if (shoppingCart?.restaurantId != selectedRestaurant?.id) {
            clearShoppingCart(false)
        } else {
            selectedRestaurant?.let {
                // Same restaurant: the cart is kept and only its menu time recomputed;
                // orderOptions must be non-null here or the !! throws.
                shoppingCart?.let { cart ->
                    cart.cnWhen = RestaurantUtils.getMenuTime(it, cart.orderOptions!!)
                    // The cart object is not reassigned, so its setter never fires and observers
                    // are told explicitly.
                    invokeShoppingCartChangeObserver()
                }
            }
        }
    }

    /**
     * An invalid fulfilment method switches to the restaurant's fulfilment type and drops the
     * selected time; a valid one drops the time only when keepTime is false.
     */
    fun clearShoppingCart(keepTime: Boolean = true) {
        // Reset shopping cart and set restaurantId
        val restaurantId = selectedRestaurant?.id
        // The old cnWhen survives only when no restaurant is selected; otherwise it is recomputed
        // below from the adjusted options.
        val time = shoppingCart?.cnWhen
        val shopCart = ShoppingCart(
                restaurantId = restaurantId,
                cnWhen = time,
                meta = Meta(source = "android_v3")
        )

        val orderOpts = shoppingCart?.orderOptions?.copy() ?: OrderOptions()

        selectedRestaurant?.let {
            orderOpts.apply {
                if (!RestaurantUtils.isFulfillmentMethodValid(it, this)) {
                    selectedDeliveryType = RestaurantUtils.getFulfillmentType(it)
                    selectedTime = null
                } else if (!keepTime) {
                    selectedTime = null
                }
            }

            shopCart.cnWhen = RestaurantUtils.getMenuTime(
                it,
                orderOpts
            )
        }

        // Takes the old cart's address, or null without one, so a default OrderOptions does not
        // decide it.
        orderOpts.selectedAddress = shoppingCart?.orderOptions?.selectedAddress
        shopCart.orderOptions = orderOpts

        // Assigning through the setter fires shoppingCartChangeObservable.
        shoppingCart = shopCart
        selectedRestaurant?.let {  selectedRestaurantObservable.onNext(it) }
    }

    fun clearRecentOrder(orderId: String?) {
        // Passing null when no order is recorded still matches and re-emits an empty value.
        if (recentOrderId == orderId) {
            Timber.e("Cleared Recent Order")
            recentOrderId = null
        }
    }

    fun clearData() {
    }

    /**
     * Analytics identities are detached first; selectedRestaurant, shoppingCart, company and both
     * locations are left untouched.
     */
    fun logout() {
        Sift.unsetUserId()
        Amplitude.getInstance().setUserId(null)
        Amplitude.getInstance().regenerateDeviceId()
        EmbraceUtils.unlinkUser()
        // Goes through the setter, so a recorded order flags shouldStartOrder and an empty value
        // is emitted; the user assignment likewise emits.
        recentOrderId = null
        user = null
        localCard = null
        loggedInCredential = null
    }
}
