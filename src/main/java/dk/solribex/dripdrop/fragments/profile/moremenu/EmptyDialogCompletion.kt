/*
 * A shared dialog completion of type (AlertDialog, View) -> Unit that does nothing with either
 * argument.
 */
package dk.solribex.dripdrop.fragments.profile.moremenu

import android.support.v7.app.AlertDialog
import android.view.View

internal object EmptyDialogCompletion : (AlertDialog, View) -> Unit {
    override fun invoke(dialog: AlertDialog, view: View) {
        // Intentionally does nothing.
    }
}
