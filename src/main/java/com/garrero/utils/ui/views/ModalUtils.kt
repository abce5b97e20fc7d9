/*
 * Builds and shows the app's dialogs: a centered info modal with an optional logo and up to two
 * buttons, a scrollable disclaimer, a full-screen loading spinner, and bottom-anchored text and
 * phone-number entry dialogs. Each is a plain Dialog inflated from a layout or built in code, then
 * styled through its window for size, gravity, animation and background. The info and disclaimer
 * modals set the shared isDialogShown flag, attach a dismiss listener and report a screen view to
 * Analytics and EmbraceUtils once shown. The loading spinner is held in loadingDialog so
 * showLoadingModal can reuse it and dismissLoadingModal can close it later. The text and phone
 * builders return an unshown Dialog, so the caller must call show().
 */
package com.garrero.utils.ui.views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide
import com.garrero.R
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils
import com.zalrofen.services.extensions.setOnSafeClickListener
import com.zalrofen.services.utils.PhoneUtils
import com.google.android.material.button.MaterialButton

import org.jetbrains.anko.backgroundColor

object ModalUtils {

    /**
     * Set to true just before the info or disclaimer modal is shown; while it is true,
     * displayInfoModal returns without doing anything, so a second info modal cannot stack on an
     * open one.
     */
    var isDialogShown: Boolean = false

    /**
     * Null text arguments are turned into empty strings below, so the visibility checks only need
     * isNotEmpty. An empty title or body hides that view, and a null button_2_text hides the
     * second button.
     */
    fun displayInfoModal(
        context: Context,
        title: String? = "",
        message: String? = "",
        @DrawableRes logoDrawable: Int? = null,
        button_1_text: String? = "",
        button_1_method: () -> (Unit) = ModalUtilsDisplayInfoModalClosure,
        button_2_text: String? = null,
        button_2_method: (() -> (Unit))? = ModalUtilsDisplayInfoModalClosure2,
        isDismissable: Boolean = true,
        subTitle: String? = null
    ) {
        val title = title ?: ""
        // Message and subtitle are joined by a newline after dropping nulls and empties: message
        // "Saved" with subTitle "Tap to continue" gives "Saved\nTap to continue", while "" with
        // null gives "" and the body view is hidden.
        val message = listOfNotNull(message, subTitle)
            .filter { it.isNotEmpty() }.joinToString("\n")
        val button_1_text = button_1_text ?: ""
        // An explicit null callback falls back to the same default as an omitted one, so the
        // second button's listener always gets a non-null function.
        val button_2_method = button_2_method ?: ModalUtilsDisplayInfoModalClosure2


        // While a modal is flagged as shown, the whole call is skipped, including the analytics
        // events.
        if (!isDialogShown) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.modal_message)
            // When isDismissable is false, back press and outside taps do not close the dialog.
            dialog.setCancelable(isDismissable)
            // Width is the full screen width from the system display metrics minus the margin_4
            // dimension in pixels, e.g. a 1080 px screen minus a 64 px margin leaves a 1016 px
            // dialog; height wraps the content.
            dialog.window?.setLayout(((Resources.getSystem().displayMetrics.widthPixels) - context.resources.getDimension(R.dimen.margin_4)).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.window?.setWindowAnimations(R.style.dialog_animation_infomodal)
            dialog.window?.attributes?.gravity = Gravity.CENTER
            dialog.window?.setBackgroundDrawable(context.resources.getDrawable(R.drawable.s_round_all_16, null))

            // With a logo resource, the image is shown and loaded through Glide; without one, the
            // image view is set to GONE so it takes no space.
            logoDrawable?.let { logo ->
                dialog.findViewById<ImageView>(R.id.mm_image).visibility = View.VISIBLE
                Glide.with(context).load(logo).into(dialog.findViewById<ImageView>(R.id.mm_image))
            } ?: run {
                dialog.findViewById<ImageView>(R.id.mm_image).visibility = View.GONE
            }

            if (title.isNotEmpty()) {
                dialog.findViewById<TextView>(R.id.mm_title).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.mm_title).text = title
            } else {
                dialog.findViewById<TextView>(R.id.mm_title).visibility = View.GONE
            }

            if (message.isNotEmpty()) {
                dialog.findViewById<TextView>(R.id.mm_body).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.mm_body).text = message
            } else {
                dialog.findViewById<TextView>(R.id.mm_body).visibility = View.GONE
            }

            // Button 1 is always visible; its listener is built from the caller's callback and
            // this dialog.
            dialog.findViewById<MaterialButton>(R.id.mm_button_1).text = button_1_text
            dialog.findViewById<MaterialButton>(R.id.mm_button_1)?.setOnSafeClickListener(ModalUtilsDisplayInfoModalClosure5(button_1_method, dialog))

            // An empty but non-null button_2_text still shows the second button, only with no
            // label.
            button_2_text?.let { button_2 ->
                dialog.findViewById<MaterialButton>(R.id.mm_button_2).text = button_2
                dialog.findViewById<MaterialButton>(R.id.mm_button_2)?.setOnSafeClickListener(ModalUtilsDisplayInfoModalInlinedLetLambda1(dialog, button_2_method))
            } ?: run {
                dialog.findViewById<MaterialButton>(R.id.mm_button_2).visibility = View.GONE
            }

            // The event name uses the title when there is one; otherwise the body text is
            // appended, e.g. title "" with message "Saved" gives "Modal No Title - Saved", and
            // title "Error" gives "Modal Error".
            val trackingEvent = when(title.isEmpty()) {
                true -> "Modal No Title - $message"
                false -> "Modal $title"
            }

            // The flag is raised before show(), and the dismiss listener gets the same event name
            // that the view events below use.
            isDialogShown = true
            dialog.setOnDismissListener(ModalUtilsDisplayInfoModalClosure8(trackingEvent))
            dialog.show()

            EmbraceUtils.viewScreen(trackingEvent)
            // With no title, Analytics gets the body as a property instead of inside the screen
            // name.
            if (title.isEmpty()) {
                Analytics.viewScreen("Modal No Title", null, mapOf("body" to message))
            } else {
                Analytics.viewScreen("Modal $title")
            }
        }
    }

    /**
     * Shortcut with no title, logo or second button; button_2_text stays null, so button 2 is
     * hidden.
     */
    fun Context.displayInfoModal(info: String, okay: String, onOkay: () -> Unit, cancelable: Boolean) =
        displayInfoModal(this, message = info, button_1_text = okay, button_1_method = onOkay, isDismissable = cancelable)

    /**
     * Opens whether or not isDialogShown is set and then sets it. Empty title or message hides
     * that view, as in the info modal.
     */
    fun displayMenuDisclaimer(
        context: Context,
        title: String = "",
        message: String = "",
    ) {

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.modal_disclaimer)

        if (title.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.md_title).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.md_title).text = title
        } else {
            dialog.findViewById<TextView>(R.id.md_title).visibility = View.GONE
        }

        if (message.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.md_body).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.md_body).text = message
            // ScrollingMovementMethod lets a long body scroll by touch inside its TextView instead
            // of growing the dialog.
            dialog.findViewById<TextView>(R.id.md_body).movementMethod = ScrollingMovementMethod()
        } else {
            dialog.findViewById<TextView>(R.id.md_body).visibility = View.GONE
        }

        // The close icon's listener is built from this dialog; because the dialog is cancelable,
        // back press and outside taps close it too.
        dialog.findViewById<ImageView>(R.id.md_close).setOnSafeClickListener(ModalUtilsDisplayMenuDisclaimerClosure(dialog))
        dialog.setCancelable(true)
        dialog.window?.setLayout(((Resources.getSystem().displayMetrics.widthPixels) - context.resources.getDimension(R.dimen.margin_4)).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setWindowAnimations(R.style.dialog_animation_infomodal)
        // A transparent window background leaves the layout's own background as the visible shape.
        dialog.window?.setBackgroundDrawable(context.resources.getDrawable(android.R.color.transparent, null))

        isDialogShown = true
        dialog.setOnDismissListener(ModalUtilsDisplayMenuDisclaimerClosure2("Menu Disclaimer"))
        dialog.show()

        Analytics.viewScreen("Menu Disclaimer")
        EmbraceUtils.viewScreen("Menu Disclaimer")
    }

    /**
     * Builds, without showing, a full-screen dialog that holds a centered, tinted spinner over a
     * tint-colored window. Back press is disabled, so it stays until dismissLoadingModal or
     * another dismiss call closes it.
     */
    private fun LoadingModal(context: Context): Dialog {
        return Dialog(context, R.style.LoadingDialogTheme).apply {
            val frameLayout = FrameLayout(context).apply {
                fitsSystemWindows = true
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                addView(
                    ProgressBar(context).apply {
                        // Fully transparent ARGB, so only the spinner draws over the window tint.
                        backgroundColor = 0x00000000
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER
                        }

                        indeterminateTintList = context.getColorStateList(R.color.BA5)
                    }
                )
            }

            setContentView(frameLayout)

            setCancelable(false)
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Dimming is turned off; the loading_tint window background provides the overlay
            // instead.
            window?.setDimAmount(0f)
            window?.setBackgroundDrawableResource(R.color.loading_tint)
            window?.setWindowAnimations(R.style.dialog_animation_fadeIn)
            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, so older devices get
            // just the light status bar and stable layout flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window?.decorView?.systemUiVisibility =
                    SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                window?.decorView?.systemUiVisibility = SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Holds the current spinner together with its owner activity; showLoadingModal sets it and
     * dismissLoadingModal clears it.
     */
    var loadingDialog: Dialog? = null

    /**
     * Reuses the held spinner when it belongs to the same activity and shows it again if it is
     * hidden. Otherwise the old spinner is dismissed and a new one is built for this activity, so
     * loadingDialog refers to at most one spinner at a time.
     */
    fun showLoadingModal(activity: Activity) {
        loadingDialog?.takeIf { it.ownerActivity == activity }?.let { dialog ->
            if (!dialog.isShowing) dialog.show()
        } ?: run {
            dismissLoadingModal()
            loadingDialog = LoadingModal(activity).apply { setOwnerActivity(activity) }
            loadingDialog?.show()
        }
    }

    fun dismissLoadingModal() {
        // Only dismiss while the dialog is still attached to a window
        if (loadingDialog?.window?.decorView != null) {
            // Dismissing a dialog whose decor view has no parent can throw, because its window is
            // no longer attached to the window manager, so both checks guard the call.
            if (loadingDialog?.isShowing == true && loadingDialog?.window?.decorView?.parent != null)
                loadingDialog?.dismiss()
        }
        // The reference is cleared whether or not dismiss ran, so the next showLoadingModal always
        // builds a fresh dialog.
        loadingDialog = null
    }

    /**
     * Builds a bottom-anchored text entry dialog and returns it unshown. isMultiLine picks both
     * the layout and the view ids: multiline uses the mem_ views and single-line the me_ views,
     * and each branch applies the same options to its own views.
     */
    fun EditTextModal(
        context: Context,
        title: String = "",
        hint: String = "",
        text: String = "",
        button_text: String = "",
        leftDrawable: Drawable? = null,
        inputType: Int? = null,
        maxTextLength: Int? = null,
        isMultiLine: Boolean = false,
        button_method: (String) -> (Unit) = ModalUtilsEditTextModalClosure,
        isDismissable: Boolean = true
    ): Dialog {
        val layoutFile = when(isMultiLine) {
            true -> R.layout.modal_edittext_multiline
            false -> R.layout.modal_edittext_singleline
        }
        val dialog = Dialog(context)
        dialog.setContentView(layoutFile)
        dialog.setCancelable(isDismissable)
        // Full width at the bottom. The soft input mode below resizes the window for the keyboard
        // and asks for the keyboard to open with the dialog.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        dialog.window?.setWindowAnimations(R.style.dialog_animation_slideupdown_slow)
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        dialog.window?.setBackgroundDrawable(
            context.resources.getDrawable(R.drawable.s_round_top_16, null)
        )

        when(isMultiLine) {
            true -> {
                // A null inputType keeps whatever the layout declares.
                inputType?.let { inputType ->
                    dialog.findViewById<EditText>(R.id.mem_edittext).setInputType(inputType)
                }

                leftDrawable?.let { leftDrawable ->
                    dialog.findViewById<EditText>(R.id.mem_edittext).setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null)
                }

                if (title.isNotEmpty()) {
                    dialog.findViewById<TextView>(R.id.mem_title).visibility = View.VISIBLE
                    dialog.findViewById<TextView>(R.id.mem_title).text = title
                } else {
                    dialog.findViewById<TextView>(R.id.mem_title).visibility = View.GONE
                }

                // An empty hint or text leaves the layout's default in place instead of clearing
                // it.
                if (hint.isNotEmpty()) {
                    dialog.findViewById<EditText>(R.id.mem_edittext).hint = hint
                }

                if (text.isNotEmpty()) {
                    dialog.findViewById<EditText>(R.id.mem_edittext).setText(text)
                }

                // Assigning filters replaces any filters set in the layout; with maxTextLength 20,
                // typed or pasted input is cut at 20 characters.
                maxTextLength?.let { maxTextLength ->
                    dialog.findViewById<EditText>(R.id.mem_edittext).filters = arrayOf(InputFilter.LengthFilter(maxTextLength))
                }

                dialog.findViewById<MaterialButton>(R.id.mem_button).text = button_text
                // The listener is built from the caller's (String) callback and this dialog.
                dialog.findViewById<MaterialButton>(R.id.mem_button)?.setOnSafeClickListener(ModalUtilsEditTextModalClosure5(button_method, dialog))

                // Focusing the field pairs with SOFT_INPUT_STATE_VISIBLE so the keyboard opens for
                // it.
                dialog.findViewById<EditText>(R.id.mem_edittext).requestFocus()
            }

            false -> {
                inputType?.let { inputType ->
                    dialog.findViewById<EditText>(R.id.me_edittext).setInputType(inputType)
                }

                leftDrawable?.let { leftDrawable ->
                    dialog.findViewById<EditText>(R.id.me_edittext).setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null)
                }

                if (title.isNotEmpty()) {
                    dialog.findViewById<TextView>(R.id.me_title).visibility = View.VISIBLE
                    dialog.findViewById<TextView>(R.id.me_title).text = title
                } else {
                    dialog.findViewById<TextView>(R.id.me_title).visibility = View.GONE
                }

                if (hint.isNotEmpty()) {
                    dialog.findViewById<EditText>(R.id.me_edittext).hint = hint
                }

                if (text.isNotEmpty()) {
                    dialog.findViewById<EditText>(R.id.me_edittext).setText(text)
                }

                maxTextLength?.let { maxTextLength ->
                    dialog.findViewById<EditText>(R.id.me_edittext).filters = arrayOf(InputFilter.LengthFilter(maxTextLength))
                }

                dialog.findViewById<MaterialButton>(R.id.me_button).text = button_text
                dialog.findViewById<MaterialButton>(R.id.me_button)?.setOnSafeClickListener(ModalUtilsEditTextModalClosure9(button_method, dialog))

                dialog.findViewById<EditText>(R.id.me_edittext).requestFocus()
            }
        }



        return dialog
    }

    /**
     * Builds, unshown, a phone entry dialog on the single-line layout with a fixed title, hint and
     * Save label.
     */
    fun PhoneModal(
        context: Context,
        button_method: (String) -> (Unit) = ModalUtilsPhoneModalClosure,
        isDismissable: Boolean = true
    ): Dialog {

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.modal_edittext_singleline)

        dialog.setCancelable(isDismissable)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        dialog.window?.attributes?.gravity = Gravity.BOTTOM
        dialog.window?.decorView?.systemUiVisibility = SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                SYSTEM_UI_FLAG_LAYOUT_STABLE
        dialog.window?.setBackgroundDrawable(context.resources.getDrawable(R.drawable.s_round_top_16, null))

        // The save button starts disabled; nothing else in this method enables it.
        dialog.findViewById<MaterialButton>(R.id.me_button).isEnabled = false
        dialog.findViewById<EditText>(R.id.me_edittext).hint = context.getString(R.string.phone_hint)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.findViewById<EditText>(R.id.me_edittext).setInputType(InputType.TYPE_CLASS_PHONE)
        // setAutofillHints exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) dialog.findViewById<EditText>(R.id.me_edittext).setAutofillHints("phone")
        // Input is capped at 14 characters.
        dialog.findViewById<EditText>(R.id.me_edittext).filters = arrayOf(InputFilter.LengthFilter(14))
        dialog.findViewById<TextView>(R.id.me_title).text = context.getString(R.string.enter_phone_number)

        // PhoneUtils.formatPhone receives the field and a listener built from this dialog.
        PhoneUtils.formatPhone(dialog.findViewById<EditText>(R.id.me_edittext), ModalUtilsPhoneModalClosure2(dialog))
        dialog.findViewById<MaterialButton>(R.id.me_button).text = context.getString(R.string.save)
        // The listener is built from the caller's (String) callback and this dialog.
        dialog.findViewById<MaterialButton>(R.id.me_button)?.setOnSafeClickListener(ModalUtilsPhoneModalClosure3(button_method, dialog))

        dialog.findViewById<EditText>(R.id.me_edittext).requestFocus()

        return dialog
    }
}
