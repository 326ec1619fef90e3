/*
 * Base class for fragments hosted in MainActivity that supplies shared helpers. When its view is
 * created a fragment registers itself on the activity as the current fragment, and navigation and
 * container clearing are forwarded to that activity. openDialog and showError follow the same
 * sequence: inflate dialog_unlocking, set the typefaces and texts, wire the dismiss listeners, set
 * the window animation and show the dialog. Most helpers do nothing while the fragment has no
 * context, but closeKeyboard casts its context directly to MainActivity.
 */
package dk.solribex.dripdrop.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.utility.DropUtils
import kotlinx.android.synthetic.main.dialog_unlocking.view.*

open class BaseFragment : Fragment() {


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Making the background clickable so that Fragments below it do not register touches
        view.isClickable = true

        // Each subclass records itself on the host activity whenever its view is created; under
        // any other activity nothing is recorded.
        if (activity is MainActivity) {
            (activity as? MainActivity)?.mCurrentFragment = this
        }
    }

    // support-fragment 28 has no requireView(); the fragments call it as later Fragment versions offer it.
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    // Outside MainActivity the request is silently dropped; by default both flags are passed as
    // false.
    open fun navigateToFragment(fragment: Fragment, addToBackStack : Boolean= false, add : Boolean=false) {
        if (activity is MainActivity) {
            (activity as? MainActivity)?.navigateToFragment(fragment, addToBackStack, add)
        }
    }

    // If the fragment is detached (context null), no dialog is built and completion is never
    // called.
    open fun openDialog(title : String, body : String, positive : String, negative : String, showSpinner : Boolean= false, completion: (AlertDialog, View) -> Unit) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            val view = layoutInflater.inflate(R.layout.dialog_unlocking, null)

            view.tv_general_dialog_title.typeface = DropUtils().setTypeface(true, it)
            view.tv_general_dialog_message.typeface = DropUtils().setTypeface(false, it)
            view.btn_dialog_positive.typeface = DropUtils().setTypeface(true, it)
            view.btn_dialog_negative.typeface = DropUtils().setTypeface(true, it)

            view.tv_general_dialog_title.text = title
            view.tv_general_dialog_message.text = body
            view.btn_dialog_positive.text = positive
            view.btn_dialog_negative.text = negative

            if (showSpinner) {
                // MULTIPLY tints the indeterminate spinner drawable with primary_red; the spinner
                // stays in the layout's default state when showSpinner is false.
                view.pb_dialog.indeterminateDrawable.setColorFilter(ContextCompat.getColor(it, R.color.primary_red), PorterDuff.Mode.MULTIPLY)
                view.pb_dialog.visibility = View.VISIBLE
            }

            builder.setView(view)
            val dialog = builder.create()
            // Both buttons only dismiss the dialog by default; callers add real actions in
            // completion, where a new listener replaces this one.
            view.btn_dialog_positive?.setOnClickListener( object: View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                }
            })

            // The negative button is only made visible for non-empty text, so passing "" keeps the
            // layout's own visibility for it.
            if (negative != "") {
                view.btn_dialog_negative?.visibility = View.VISIBLE
            }
            if (positive == "") {
                view.btn_dialog_positive?.visibility = View.GONE
            }

            view.btn_dialog_negative.setOnClickListener {
                dialog.dismiss()
            }

            // The animation has to be set before show() so that it applies to the entry
            // transition.
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation_up_down
            dialog.show()
            // Runs after show(), so the callback receives a dialog that is already on screen along
            // with its inflated view.
            completion(dialog, view)
        }
    }

    // The default message is resolved from resources at the moment showError is called.
    open fun showError(error : String = getString(R.string.GLOBAL_ERROR_MESSAGE)) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            val view = layoutInflater.inflate(R.layout.dialog_unlocking, null)

            view.tv_general_dialog_title.typeface = DropUtils().setTypeface(true, it)
            view.tv_general_dialog_message.typeface = DropUtils().setTypeface(false, it)
            view.btn_dialog_positive.typeface = DropUtils().setTypeface(true, it)
            view.btn_dialog_negative.typeface = DropUtils().setTypeface(true, it)
            // Hiding the negative button leaves a single OK button; its listener below is still
            // attached but cannot be reached.
            view.btn_dialog_negative?.visibility = View.GONE
            view.tv_general_dialog_title.text = getString(R.string.ERROR)
            view.tv_general_dialog_message.text = error
            view.btn_dialog_positive.text = getString(R.string.OK)


            builder.setView(view)
            val dialog = builder.create()
            view.btn_dialog_positive?.setOnClickListener( object: View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                }
            })

            view.btn_dialog_negative.setOnClickListener {
                dialog.dismiss()
            }

            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation_up_down
            dialog.show()
        }
    }

    open fun closeKeyboard() {
        // currentFocus is null when no view has focus, in which case the keyboard is left
        // untouched.
        val view = (context as MainActivity).currentFocus
        view?.let{
            val imm = (context as MainActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    // Silently does nothing when detached or hosted outside MainActivity.
    open fun clearFragmentContainer() {
        context?.let {
            (it as? MainActivity)?.clearFragmentContainer()
        }
    }
}
