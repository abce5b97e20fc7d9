/*
 * Lets callers switch between the two main pages, with smooth scrolling unless they ask otherwise.
 */
package com.garrero.modules.mainViewPager

interface PageSwitcher {
    fun switchTo(page: Page, smoothScroll: Boolean = true)

    enum class Page {
        HOME,
        MENU,
    }
}
