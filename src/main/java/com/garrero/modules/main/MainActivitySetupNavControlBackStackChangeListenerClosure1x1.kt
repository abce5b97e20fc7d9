/*
 * Wraps the activity's mainViewPagerFragment property in a bound, writable property reference.
 * Reads and writes through the reference go straight to the activity it was built with.
 */
package com.garrero.modules.main

import com.garrero.modules.mainViewPager.MainViewPagerFragment

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class MainActivitySetupNavControlBackStackChangeListenerClosure1x1(activity: MainActivity) :
    MutablePropertyReference0Impl(
        activity, MainActivity::class.java,
        "mainViewPagerFragment",
        "getMainViewPagerFragment()Lcom/garrero/modules/mainViewPager/MainViewPagerFragment;",
        0
    ) {

    override fun get(): Any? = (this.receiver as MainActivity).mainViewPagerFragment

    /**
     * The cast fails on null or on any value that is not a MainViewPagerFragment.
     */
    override fun set(value: Any?) {
        (this.receiver as MainActivity).mainViewPagerFragment = value as MainViewPagerFragment
    }
}
