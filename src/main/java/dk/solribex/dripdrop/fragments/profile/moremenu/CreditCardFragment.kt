/*
 * Lets the signed-in user type or camera-scan a payment card, turn it into a Stripe token,
 * register it and then pay a deposit. Typed input flows from the CardInputWidget through text
 * watchers into validateCard, which enables the update button only for a valid card. That button
 * calls saveStripeInfo with no argument, so the card is read from the widget. A scan started from
 * the scan area comes back through onActivityResult, which builds a Card, fills the widget and
 * passes that card to saveStripeInfo directly. saveStripeInfo runs token creation,
 * StripeController.addCard and payDeposit in sequence behind one dialog, popping the back stack
 * only when all three succeed and showing a generic error dialog otherwise.
 */
package dk.solribex.dripdrop.fragments.profile.moremenu

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import com.stripe.android.view.CardInputWidget

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.firestore.StripeController
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.Globals

import io.card.payment.CreditCard

import timber.log.Timber

class CreditCardFragment: BaseFragment() {
    /**
     * Holds the card read from the widget when the view is created, or the one built from a scan
     * result; onActivityResult revalidates the button against it.
     */
    var card: Card? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_credit_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pan mode shifts the window instead of resizing it, so the focused card field stays
        // visible above the keyboard.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // With no argument, saveStripeInfo falls back to the widget's current card.
        requireView().findViewById<Button>(R.id.btn_update_credit_card).setOnClickListener {
            saveStripeInfo()
        }
        // Scanning only starts when the host is MainActivity; this fragment is passed along with
        // the request code that onActivityResult matches to recognise the scan result.
        requireView().findViewById<ConstraintLayout>(R.id.cl_scan_card).setOnClickListener {
            context?.let {
                if (it is MainActivity) {
                    DropUtils().scanCreditCard(it, Globals.SCAN_CREDIT_CARD_CODE_UPDATE, this)
                }
            }
        }
        card = requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).card
        // Runs once so the button starts disabled when the widget holds no valid card, since the
        // watchers below only fire on later edits.
        validateCard(requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).card)

        // Each of the three watchers revalidates after any change to number, CVC or expiry, so the
        // button state follows whichever field was edited last.
        requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setCardNumberTextWatcher(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validateCard(requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).card)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setCvcNumberTextWatcher(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validateCard(requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).card)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setExpiryDateTextWatcher(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validateCard(requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).card)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * A null card, as from incomplete input, and an invalid card both disable the button and dim
     * it to half opacity; only a valid card enables it at full opacity.
     */
    private fun validateCard(card: Card?) {
        card?.let { thisCard ->
            if(thisCard.validateCard()) {
                requireView().findViewById<Button>(R.id.btn_update_credit_card).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_update_credit_card).alpha = 1f
            } else {
                requireView().findViewById<Button>(R.id.btn_update_credit_card).isEnabled = false
                requireView().findViewById<Button>(R.id.btn_update_credit_card).alpha = 0.5f
            }
        } ?: run {
            requireView().findViewById<Button>(R.id.btn_update_credit_card).isEnabled = false
            requireView().findViewById<Button>(R.id.btn_update_credit_card).alpha = 0.5f
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result with another request code or without data skips straight to the revalidation at
        // the end.
        if(requestCode == Globals.SCAN_CREDIT_CARD_CODE_UPDATE && data != null) {
            if(data.hasExtra("io.card.payment.scanResult")) {
                val scanResult = data.getParcelableExtra<CreditCard>("io.card.payment.scanResult")
                // Builds the card from the scanned number, expiry month, expiry year and CVV,
                // replacing whatever the field held before.
                card = Card(scanResult.cardNumber,
                    scanResult.expiryMonth,
                    scanResult.expiryYear,
                    scanResult.cvv)
                // Only a valid scanned card is copied into the widget and saved at once; an
                // invalid one leaves the widget untouched and is then judged by the final
                // validateCard.
                card?.let { thisCard ->
                    if(thisCard.validateCard()) {
                        requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setCardNumber(thisCard.number)
                        requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setCvcCode(thisCard.cvc)
                        // The expiry is set only when a month is present, and the year is then
                        // taken to be present too.
                        thisCard.expMonth?.let {
                            requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setExpiryDate(it, thisCard.expYear!!)
                        }
                        // Passing the card means the save uses the scanned values rather than
                        // re-reading the widget.
                        saveStripeInfo(thisCard)
                    }
                } ?: run {
                    Timber.i("TEST CARD IS NULL")
                }
            }
        }
        // Runs for every result, so the button state matches the stored card even after a
        // cancelled or unrelated result.
        validateCard(card)
    }

    @Suppress("DEPRECATION")
    fun saveStripeInfo(card: Card? = null) {
        // The keyboard is closed before any dialog appears.
        closeKeyboard()
        // Nothing happens without a context or a signed-in Firebase user; the user's uid is needed
        // later for the deposit.
        context?.let {context ->
            val currentUser = FirebaseAuth.getInstance().currentUser
            currentUser?.let {user ->
                val stripe = Stripe(context, "STRIPE_PUBLISHABLE_KEY")
                // An explicitly passed card, from a scan, takes priority over the widget's
                // contents.
                val thisCard: Card? =  if (card != null) {
                    card
                } else {
                    requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).card
                }

                // A null card ends the save with no feedback, while a non-null invalid card
                // reaches the error dialog in the else branch.
                thisCard?.let { card ->
                    if(card.validateCard()) {
                        val title = getString(R.string.ADDING_CREDIT_CARD_TITLE)
                        val message = getString(R.string.ADDING_CREDIT_CARD)
                        // The progress dialog is made non-cancelable so it stays up while the
                        // token, card and deposit requests are pending; its title and message
                        // views are reused later as progress text.
                        openDialog(title, message, "", "", true) { dialog, view ->
                            dialog.setCancelable(false)
                            // Token creation is asynchronous; its callback decides whether the
                            // flow moves on to registering the card.
                            stripe.createToken(card,
                                object : TokenCallback {
                                    override fun onSuccess(token: Token?) {
                                        // A null token is handled the same way as an error.
                                        token?.let {
                                            // Relabels the open dialog for the deposit stage
                                            // instead of opening a new one.
                                            view.findViewById<TextView>(R.id.tv_general_dialog_title).text = getString(R.string.TERMS_DEPOSIT_TITLE)
                                            view.findViewById<TextView>(R.id.tv_general_dialog_message).text = getString(R.string.MAKING_DEPOSIT)
                                            val stripeController = StripeController.instance
                                            // Sends the token id to the controller; the deposit is
                                            // attempted only after this reports success.
                                            stripeController.addCard(token.id) {addCardSuccess, _ ->
                                                if(addCardSuccess) {
                                                    // The deposit is charged against the Firebase user's
                                                    // uid captured at the start of the save.
                                                    StripeController.instance.payDeposit(user.uid) { paySuccess, _ ->
                                                        if(paySuccess) {
                                                            dialog.dismiss()
                                                            // The screen is left only after both the card
                                                            // registration and the deposit succeed.
                                                            fragmentManager?.popBackStack()
                                                        } else {
                                                            // Each failure branch dismisses the progress dialog
                                                            // before opening the error dialog, so the two are
                                                            // never shown together.
                                                            dialog.dismiss()
                                                            val failTitle = getString(R.string.ERROR)
                                                            val failMessage = getString(R.string.GLOBAL_ERROR_MESSAGE)
                                                            openDialog(failTitle, failMessage, "", "", false) { _, _ -> }
                                                        }
                                                    }
                                                } else {
                                                    dialog.dismiss()
                                                    val failTitle = getString(R.string.ERROR)
                                                    val failMessage = getString(R.string.GLOBAL_ERROR_MESSAGE)
                                                    openDialog(failTitle, failMessage, "", "", false) { _, _ -> }
                                                }
                                            }
                                        } ?: run {
                                            dialog.dismiss()
                                            val failTitle = getString(R.string.ERROR)
                                            val failMessage = getString(R.string.GLOBAL_ERROR_MESSAGE)
                                            openDialog(failTitle, failMessage, "", "", false) { _, _ -> }
                                        }
                                    }

                                    // The error is not inspected; the user sees the same generic
                                    // message as for every other failure.
                                    override fun onError(error: Exception?) {
                                        dialog.dismiss()
                                        val failTitle = getString(R.string.ERROR)
                                        val failMessage = getString(R.string.GLOBAL_ERROR_MESSAGE)
                                        openDialog(failTitle, failMessage, "", "", false) { _, _ -> }
                                    }
                                }
                            )
                        }
                    } else {
                        val errorTitle = getString(R.string.ERROR)
                        val errorMessage = getString(R.string.GLOBAL_ERROR_MESSAGE)
                        openDialog(errorTitle, errorMessage, "", "", false, EmptyDialogCompletion)
                    }
                }
            }
        }
    }
}
