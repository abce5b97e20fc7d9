/*
 * Hosts a vertical ViewPager2 with the home page at index 0 and the menu page at index 1, and
 * moves between them on request. onViewCreated builds the adapter and a page-change callback. That
 * callback applies the status bar color of each newly reached page and notifies an optional
 * listener. Back goes to home first and finishes the activity only from home. Result callbacks are
 * passed on to the matching child page, chosen by the class name in their first argument.
 */
package com.garrero.modules.mainViewPager

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import com.garrero.R
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.menu.MenuFragment
import com.garrero.modules.menu.category.MenuCategoryDialogFragment
import com.garrero.modules.order.receipt.ReceiptFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.navigation.SC_DARK
import com.garrero.utils.ui.adapters.ViewPagerFragmentStateAdapter

import timber.log.Timber

class MainViewPagerFragment : BaseFragment(), PageSwitcher {

    /**
     * Kept so that updateFragmentIfExists and the scroll callback can reach the child pages. It
     * stays null until setupViewPager runs.
     */
    private var adapter: ViewPagerFragmentStateAdapter? = null
    private var viewPagerPageChangeListener: (() -> Unit)? = null

    override var isViewPager = true
    override var isFullScreen = true
    override var statusBarColor: Int? = SC_DARK
    /**
     * When false, the next page change skips one status bar update and resets this to true.
     */
    private var canUpdateStatusBarColor = true

    companion object {

        fun newInstance() = MainViewPagerFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_main_view_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    override fun onBackPressed() {
        // Uses view!!, so it must be called only while the view exists.
        if (view!!.findViewById<ViewPager2>(R.id.main_viewpager).currentItem != 0) {
            showHomePage()
        } else {
            activity?.finish()
        }
    }

    private fun setupViewPager() {
        view!!.findViewById<ViewPager2>(R.id.main_viewpager).apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            // At API 23 and below, the pager keeps its default offscreen limit.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                offscreenPageLimit = 2
            // The pager's own view state is not saved or restored.
            isSaveEnabled = false
            adapter = ViewPagerFragmentStateAdapter(childFragmentManager, lifecycle).apply {
                val fragmentList: ArrayList<BaseFragment> = arrayListOf(
                    HomeFragment.newInstance(),
                    MenuFragment.newInstance()
                )
                // Inside the ViewPager2 apply, plain "adapter" means the pager's property, so the
                // fragment's field needs the qualified assignment.
                this@MainViewPagerFragment.adapter = this
                updateList(fragmentList)
            }

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

                // Starts at 0 to match the initial home page.
                var lastPos = 0

                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    // onPageScrolled fires on every scroll frame. This check limits the color
                    // update to once per change of the reported position. Dragging from page 1
                    // back toward 0 reports position 0 as soon as the offset starts, so the home
                    // color is applied at the start of that drag.
                    if (position != lastPos) {
                        if (this@MainViewPagerFragment.canUpdateStatusBarColor) {
                            (this@MainViewPagerFragment.adapter?.getItem(position) as? BaseFragment)?.updateStatusBarColor()
                        } else {
                            this@MainViewPagerFragment.canUpdateStatusBarColor = true
                        }
                        lastPos = position
                    }
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    Timber.e("Page Selected $position")
                    // Invoked on every selection, but only if a listener has been set.
                    viewPagerPageChangeListener?.invoke()
                }
            })
        }
    }

    fun showHomePage(smoothScroll: Boolean = true) {
        view!!.findViewById<ViewPager2>(R.id.main_viewpager).setCurrentItem(0, smoothScroll)
    }

    fun showMenuPage(smoothScroll: Boolean = true) {
        view!!.findViewById<ViewPager2>(R.id.main_viewpager).setCurrentItem(1, smoothScroll)
    }

    fun setViewPagerUserInput(isEnabled: Boolean) {
        view!!.findViewById<ViewPager2>(R.id.main_viewpager).isUserInputEnabled = isEnabled
    }

    override fun switchTo(page: PageSwitcher.Page, smoothScroll: Boolean) {
        when (page) {
            PageSwitcher.Page.HOME -> showHomePage(smoothScroll)
            PageSwitcher.Page.MENU -> showMenuPage(smoothScroll)
        }
    }

    override fun updateParentFragmentWithSuccess(vararg data: Any?) {
        // The first argument is expected to be a class-name string. Empty or unmatched data does
        // nothing, and the whole array, name included, is forwarded.
        when (data.firstOrNull()) {
            OrderOptionDialogFragment::class.simpleName -> updateFragmentIfExists(HomeFragment::class.java.simpleName, *data)
            MenuCategoryDialogFragment::class.simpleName -> updateFragmentIfExists(MenuFragment::class.java.simpleName, *data)
            // A receipt result jumps straight to the menu page without animation.
            ReceiptFragment::class.simpleName -> showMenuPage(false)
        }

    }

    /**
     * Finds the first child page whose runtime class simple name equals mappedName. A null adapter
     * or no match means nothing is called.
     */
    private fun updateFragmentIfExists(mappedName: String, vararg data: Any?) {
        adapter?.fragmentList?.find {
            mappedName == it::class.java.simpleName
        }?.updateParentFragmentWithSuccess(*data)
    }
}
