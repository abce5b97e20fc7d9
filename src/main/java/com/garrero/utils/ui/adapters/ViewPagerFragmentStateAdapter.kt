/*
 * Keeps an ordered list of BaseFragment pages for a ViewPager2 and hands it out by position.
 * createFragment and getItemCount both read fragmentList, so every change to it goes through
 * notifyDataSetChanged to refresh the pager.
 */
package com.garrero.utils.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.garrero.utils.navigation.BaseFragment

class ViewPagerFragmentStateAdapter : FragmentStateAdapter {
    var fragmentList: ArrayList<BaseFragment> = arrayListOf()

    constructor(fragment: Fragment) : super(fragment)

    constructor(fragmentActivity: FragmentActivity) : super(fragmentActivity)

    constructor(fragmentManager: FragmentManager, lifeCycle: Lifecycle) : super (fragmentManager, lifeCycle)

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    fun updateList(fragmentList: ArrayList<BaseFragment>) {
        this.fragmentList.clear()
        // Stores a copy, so later edits to the caller's list do not reach the adapter until
        // updateList is called again.
        this.fragmentList = ArrayList(fragmentList)
        notifyDataSetChanged()
    }

    fun addFragment(fragment: BaseFragment) {
        this.fragmentList.add(fragment)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Fragment? {
        var pos: Int? = null
        // Returns null only when position is at or past the end. For example, with three pages,
        // position 3 gives null.
        if(position < fragmentList.size) {
            pos = position
        }
        if (pos != null) {
           return fragmentList[pos]
        }
        return null
    }

    override fun getItemCount(): Int {
        return fragmentList.size
    }
}
