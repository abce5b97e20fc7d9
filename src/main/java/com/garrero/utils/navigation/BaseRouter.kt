/*
 * Serializable contract for showing or hiding the navigation bar and switching the displayed pager
 * page.
 */
package com.garrero.utils.navigation

import com.garrero.modules.mainViewPager.PageSwitcher
import java.io.Serializable

interface BaseRouter : Serializable {

    fun hideNavbar()
    fun showNavbar()
    fun viewPagerDisplay(page: PageSwitcher.Page, smoothScroll: Boolean = true)
}
