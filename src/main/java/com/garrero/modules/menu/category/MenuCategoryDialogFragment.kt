/*
 * Shows the menu categories from its arguments in a full-screen dialog window pinned to the
 * bottom, marking the category whose id matches the stored id as selected. Callers build the
 * arguments with getBundle; onCreateDialog sets up the window, onViewCreated makes a tap on the
 * root close it, and onStart fills the list 200 ms later. Tapping a row calls
 * updatePreviousStackEntry with that row's id and then pops the back stack. Tapping the root or
 * releasing Back only pops.
 */
package com.garrero.modules.menu.category

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.zalrofen.models.MenuCategory
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.ui.adapters.NonPaginatedAdapterRecylerview
import com.zalrofen.services.ui.listeners.AdapterClickListener

class MenuCategoryDialogFragment : BaseDialogFragment<Any>() {

    override var screenName: String = "Menu Categories"

    /**
     * Assigned only in setupCategoryList, and the row listener reads it, so clicks can only reach
     * it after that method has run.
     */
    private lateinit var adapter: NonPaginatedAdapterRecylerview<MenuCategory>

    companion object {

        // The selected id is stored under this key only when one is given; the list always goes
        // under the literal "queryKey", which retrieveMenuCategories must match.
        const val posKey = "POSKEY"

        fun getBundle(
            menuCategories: ArrayList<MenuCategory>,
            selectedCategoryId: String? = null
        ): Bundle {

            val bundle = Bundle()
            bundle.putSerializable("queryKey",menuCategories)
            // With no id, the key is absent, retrieveCurrentHeaderId yields null, and only a
            // category whose id is null could be marked selected.
            selectedCategoryId?.run { bundle.putString(posKey, this) }
            return bundle
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A bare placeholder content view; DialogFragment places the view returned by onCreateView
        // into the dialog afterwards.
        val root = RelativeLayout(requireContext())
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val dialog = Dialog(requireContext(), R.style.DialogTheme_fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root)
        val displayMetrics = DisplayMetrics()
        (requireContext().getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(displayMetrics)
        // Bottom gravity, a transparent background and a 0.5 dim over a match-parent window let
        // the inflated layout draw its own panel over a half-dimmed screen.
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.window?.setDimAmount(0.5f);
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Keeps the soft keyboard hidden whenever the dialog's window takes focus.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true);
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                // Back is only consumed on release, which closes the dialog through navigation
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        navController?.popBackStack()
                        return true
                    }
                }
                return false
            }
        })

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.dialog_fragment_menu_category, container, false)


        return view
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on every start, so the slide animation is in place before the window next
        // shows or hides.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        // The list is built on the handler after the delay, not during view creation.
        handler.postDelayed({
            // once per view: a restart keeps the list, its divider and its adapter
            if (view?.findViewById<RecyclerView>(R.id.menucategory_list)?.adapter == null) setupCategoryList()
        },200)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInteraction()
    }

    private fun retrieveMenuCategories() =
        arguments?.getSerializable("queryKey") as? ArrayList<MenuCategory>

    private fun retrieveCurrentHeaderId() =
        arguments?.getString(posKey)

    private fun setupCategoryList() {
        val listener = object : AdapterClickListener {
            override fun onClick(v: View, position: Int) {
                // The position indexes the adapter's current list, whose id is the only value
                // handed back.
                val item = adapter.list[position]
                // The result goes to the previous entry before this dialog is popped.
                updatePreviousStackEntry(true, this@MenuCategoryDialogFragment::class.java.simpleName, item.id)
                navController?.popBackStack()
            }
        }
        adapter = NonPaginatedAdapterRecylerview(requireContext(), listener, MenuCategoryItemViewHolder::class)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.menucategory_list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val itemDecorator = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        // A null theme loads the divider drawable without applying any theme attributes.
        itemDecorator.setDrawable(resources.getDrawable(R.drawable.s_divider_rectangle,null));
        recyclerView.addItemDecoration(itemDecorator)
        recyclerView.adapter = adapter
        // If the arguments hold no list, or something that is not an ArrayList, the adapter is
        // never given data and the list stays empty.
        retrieveMenuCategories()?.let {list ->
            list.forEach { menuheader ->
                menuheader.isSelected = menuheader.id == retrieveCurrentHeaderId()
            }
            adapter.updateList(list)
        }

    }

    private fun setupInteraction() {
        val root = requireView().findViewById<FrameLayout>(R.id.menucategory_root)
        // A tap on the root container closes the dialog the same way Back does.
        root?.setOnSafeClickListener {
            navController?.popBackStack()
        }
    }
}
