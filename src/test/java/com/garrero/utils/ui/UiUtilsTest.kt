/*
 * Checks two UI helpers on bare FragmentActivity hosts: the loading modal from ModalUtils and
 * updateList on ViewPagerFragmentStateAdapter. The plain Application config keeps the app's own
 * application class out of these tests.
 */
package com.garrero.utils.ui

import android.app.Application
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import com.garrero.modules.home.HomeFragment
import com.garrero.modules.menu.MenuFragment
import com.garrero.utils.navigation.BaseFragment
import com.garrero.utils.ui.adapters.ViewPagerFragmentStateAdapter
import com.garrero.utils.ui.views.ModalUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiUtilsTest {

    @Test
    fun theLoadingModalShowsOverTheScreenThatAsksForIt() {
        // the first screen finishes without taking its loading modal down
        val first = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // The modal is shown on the first activity and left up while that activity finishes and is
        // destroyed.
        ModalUtils.showLoadingModal(first.get())
        first.get().finish()
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Asking again from a second activity must show the dialog there, not reuse the one tied
        // to the destroyed activity.
        ModalUtils.showLoadingModal(second)
        // The dialog's context wraps its host, so its base context is compared with the second
        // activity.
        assertSame(second, (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
        // Takes the modal down at the end of the test.
        ModalUtils.dismissLoadingModal()
    }

    @Test
    fun thePagerKeepsAListItIsGivenAgain() {
        val fragments = arrayListOf<BaseFragment>(HomeFragment.newInstance(), MenuFragment.newInstance())
        val adapter = ViewPagerFragmentStateAdapter(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        adapter.updateList(fragments)
        // Changes the same list object and passes it again; the adapter must still see the shorter
        // list.
        fragments.removeAt(1)
        adapter.updateList(fragments)
        // One fragment remains after the menu fragment is removed.
        assertEquals(1, adapter.itemCount)
    }
}
