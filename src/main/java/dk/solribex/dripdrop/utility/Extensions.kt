/*
 * Kotlin extension functions that convert between px, dp and sp using the system-wide display
 * metrics, plus soft-keyboard hiding for fragments, activities and any context. Both the fragment
 * and the activity versions hand a view to the Context version. That version asks
 * InputMethodManager to hide input for the view's window token.
 */
package dk.solribex.dripdrop.utility

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Conversion function from pixel values to density pixel. Can be called on integer values directly.
 */
fun Int.pxToDpValue() : Int {
    // toInt truncates toward zero, so 10 px at density 3 gives 3 dp, not 3.33.
    return (this / Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Conversion function from density pixel to pixel values. Can be called on integer values directly.
 */
fun Int.dpToPxValue() : Int {
    // Truncates as well: 5 dp at density 2.625 gives 13.125, which becomes 13 px.
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Conversion function from scale independant pixel to pixel values. Can be called on integer values directly.
 */
fun Int.spToPxValue() : Float {
    // Scales by scaledDensity, which includes the user's font size setting. The result is left as
    // an unrounded Float.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.toFloat(), Resources.getSystem().displayMetrics)
}

/**
 * Conversion function from pixel values to scale independant pixel. Can be called on integer values directly.
 */
fun Int.pxToSpValue() : Float {
    // The reverse of spToPxValue, with no rounding.
    return this / Resources.getSystem().displayMetrics.scaledDensity
}

/**
 * Conversion function from pixel values to scale independant pixel. Can be called on float values directly.
 */
fun Float.pxToSpValue() : Float {
    return this / Resources.getSystem().displayMetrics.scaledDensity
}

/**
 * Hide the soft keyboard while having the view of the fragment as a reference to use [InputMethodManager]
 */
fun Fragment.hideKeyboard() {
    // Does nothing while the fragment has no activity. A null fragment view is passed on as a null
    // token.
    activity?.hideKeyboard(view)
}

/**
 * Hide the soft keyboard while having the view of the activity as a reference to use [InputMethodManager]
 */
fun Activity.hideKeyboard() {
    // When nothing has focus, a new unattached View stands in, so the Context version still
    // receives a view.
    hideKeyboard(this.currentFocus ?: View(this))
}

/**
 * Hide the soft keyboard using the window token of the given view, if any.
 */
fun Context.hideKeyboard(view: View?) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)
}
