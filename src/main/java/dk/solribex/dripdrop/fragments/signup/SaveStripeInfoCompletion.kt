/*
 * Saves a card during signup and takes the deposit, driving one progress dialog through the steps.
 * invoke locks the dialog and asks Stripe for a token, then relabels the dialog for the deposit.
 * It stores the card through StripeController.addCard with the token id and then calls payDeposit
 * for the user. Only when both succeed does it dismiss the dialog, close the keyboard and clear
 * the fragment container. A null token, a Stripe error, a refused addCard or a refused payDeposit
 * each dismiss the dialog and call fragment.showError.
 */
package dk.solribex.dripdrop.fragments.signup

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseUser
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.firestore.StripeController

internal class SaveStripeInfoCompletion(
    private val card: Card,
    private val stripe: Stripe,
    private val firebaseUser: FirebaseUser?,
    private val fragment: SignupTermsFragment
) : (AlertDialog, View) -> Unit {
    override fun invoke(dialog: AlertDialog, view: View) {
        // Not cancelable, so the dialog stays up until one of the outcomes below dismisses it.
        dialog.setCancelable(false)
        stripe.createToken(card, object : TokenCallback {
            override fun onSuccess(token: Token?) {
                token?.let {
                    val titleTextView =
                        view.findViewById<TextView>(R.id.tv_general_dialog_title)
                    titleTextView.text = fragment.getString(R.string.TERMS_DEPOSIT_TITLE)
                    val messageTextView =
                        view.findViewById<TextView>(R.id.tv_general_dialog_message)
                    messageTextView.text = fragment.getString(R.string.MAKING_DEPOSIT)

                    StripeController.instance.addCard(it.id) {
                        success, e ->
                        if (success) {
                            // firebaseUser must be non-null by this point; the !! throws a
                            // NullPointerException otherwise.
                            StripeController.instance.payDeposit(firebaseUser!!.uid) {
                                paymentSuccess, throwable ->
                                if (paymentSuccess) {
                                    dialog.dismiss()
                                    fragment.closeKeyboard()
                                    fragment.clearFragmentContainer()
                                } else {
                                    dialog.dismiss()
                                    fragment.showError()
                                }
                            }
                        } else {
                            dialog.dismiss()
                            fragment.showError()
                        }
                    }
                } ?: run {
                    dialog.dismiss()
                    fragment.showError()
                }
            }

            override fun onError(error: Exception?) {
                dialog.dismiss()
                fragment.showError()
            }
        })
    }
}
