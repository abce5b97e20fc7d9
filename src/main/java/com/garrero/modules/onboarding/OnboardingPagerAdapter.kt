/*
 * Supplies a ViewPager with one centered ImageView per drawable in images, built in code, added on
 * instantiate and removed on destroy.
 */
package com.garrero.modules.onboarding

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.garrero.R

// Stage 1 shows the restaurant image, stage 2 the location marker
class OnboardingPagerAdapter(private val context: Context) : PagerAdapter() {
    /**
     * Array order is page order and the array size is the page count, so adding a drawable adds a
     * page.
     */
    private val images = intArrayOf(R.drawable.splash_icon, R.drawable.v_marker_default)

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = ImageView(context).apply {
            // CENTER_INSIDE shrinks large images to fit and leaves small ones unscaled.
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(images[position])
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
