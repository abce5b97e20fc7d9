/*
 * Callbacks for the location, order-options and start-order clicks on the home screen.
 */
package com.garrero.modules.home

interface HomeRestaurantClickListener {
    fun onLocationClick()
    fun onOrderOptionsClick()
    fun onStartOrderClick()
}
