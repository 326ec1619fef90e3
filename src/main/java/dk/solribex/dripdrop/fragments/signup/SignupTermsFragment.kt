/*
 * Runs the signup terms screen: it fills the price bullets from a payment model that arrives
 * later, makes two phrases of the acceptance text into links that open a PDF panel, and hands a
 * typed or scanned card to a completion that registers it with Stripe. The bullets stay hidden
 * until the model arrives, then fade in together. Each link tap builds a new PDFLoader, starts a
 * document load and slides the panel up, and hidePDFView slides it back. A scan result comes back
 * through onActivityResult, fills the card widget and saves that card, while the done button saves
 * whatever the widget holds.
 */
package dk.solribex.dripdrop.fragments.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.constraint.Guideline
import android.support.transition.Fade
import android.support.transition.TransitionManager
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.auth.FirebaseAuth
import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import com.stripe.android.view.CardInputWidget

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.firestore.TermsController
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.BoldTextView
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.Globals
import dk.solribex.dripdrop.utility.PDFLoader
import dk.solribex.dripdrop.utility.RegularTextView

import io.card.payment.CreditCard

import java.io.InputStream

import timber.log.Timber

class SignupTermsFragment : BaseFragment() {
    /**
     * Last scanned card, set in onActivityResult before it is passed on to saveStripeInfo.
     */
    var card : Card? = null
    /**
     * Replaced on every link tap; loadTerms and loadPrivacyPolicy dereference it with !!, so they
     * need a span tap to have set it first.
     */
    var pdfLoader: PDFLoader? = null
    var mToken: Token? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signup_terms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pan the view when the keyboard is opened
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        //Get button and set correct font
        val buttonDone = requireView().findViewById<Button>(R.id.btn_next_terms)
        // The cast needs the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException here.
        buttonDone.typeface = DropUtils().setTypeface(true, context as MainActivity)

        //Hide bullets until the payment model is loaded
        val clTerms = requireView().findViewById<ConstraintLayout>(R.id.cl_bullet_one_parent)
        // INVISIBLE rather than GONE keeps each bullet's space, so the layout does not jump when
        // they fade in.
        clTerms.visibility = View.INVISIBLE

        val clPrice = requireView().findViewById<ConstraintLayout>(R.id.cl_bullet_two_parent)
        clPrice.visibility = View.INVISIBLE

        val clClean = requireView().findViewById<ConstraintLayout>(R.id.cl_bullet_three_parent)
        clClean.visibility = View.INVISIBLE

        // The model can arrive after the user has left this screen; without a view it is dropped.
        TermsController.instance.getPaymentModel { model ->
            if(model != null && this@SignupTermsFragment.view != null) {
                // Uses the stage at index 1, so stages must hold at least two entries, and a null
                // stages or price throws. Amounts are divided by 100 for display, for example 2500
                // becomes 25.
                val price = model.stages?.get(1)?.price!! / 100
                val maxPrice = model.maxPrice!! / 100
                // The resource needs four placeholders in this order: stage price, currency,
                // maximum price, currency.
                val washPrice = String.format( resources.getString(R.string.TERMS_BULLET_2), price, model.currency, maxPrice, model.currency)

                requireView().findViewById<BoldTextView>(R.id.tv_bullet_two).text = washPrice

                // Fills the third bullet with the maximum price once and the currency twice.
                val priceText = String.format( resources.getString(R.string.TERMS_BULLET_3), model.maxPrice!! / 100, model.currency, model.currency)

                requireView().findViewById<BoldTextView>(R.id.tv_bullet_three).text = priceText

                // The transition must start before the visibility changes below, so that all three
                // bullets fade in as one animated change.
                TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.frameLayout2), Fade())
                requireView().findViewById<ConstraintLayout>(R.id.cl_bullet_one_parent).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_bullet_two_parent).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_bullet_three_parent).visibility = View.VISIBLE
            }

        }


        requireView().findViewById<ImageView>(R.id.iv_close_pdf).setOnClickListener {
            hidePDFView()
        }

        // Runs after the view exists, because the span setup looks up the subtitle view through
        // requireView.
        setTermsSpan()

        requireView().findViewById<Button>(R.id.btn_next_terms).setOnClickListener {
            saveStripeInfo()
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_scan_card).setOnClickListener {
            DropUtils().scanCreditCard(context as MainActivity, Globals.SCAN_CREDIT_CARD_CODE_SIGNUP, this)
        }

    }

    /**
     * Set styling for the terms accept
     */
    private fun setTermsSpan() {
        val TERMS_OF_USE_STRING = resources.getString(R.string.TERMS_OF_USE)
        val PERSONAL_DATA_STRING = resources.getString(R.string.PERSONAL_DATA)
        val subTitle = resources.getString(R.string.TERMS_ACCEPT_SUBTITLE)

        // Inserts the two link phrases into the subtitle. Their positions in the result are looked
        // up again below to place the spans.
        val termsAcceptText = String.format(
            subTitle, TERMS_OF_USE_STRING, PERSONAL_DATA_STRING
        )

        val ss = SpannableString(termsAcceptText)
        // Each tap builds a fresh loader bound to pdf_view and the activity before any document is
        // requested.
        val termsSS = object : ClickableSpan() {
            override fun onClick(textView: View) {
                pdfLoader = PDFLoader()
                pdfLoader!!.pdfView = requireView().findViewById(R.id.pdf_view)
                pdfLoader!!.context = context as MainActivity
                loadTerms()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link colour from the default drawing but drops the underline.
                ds.isUnderlineText = false
            }
        }
        // Only the first occurrence of the phrase is linked. If the text were "Accept Terms and
        // Data" and the phrase "Terms", the span would cover indices 7 to 12.
        ss.setSpan(
            termsSS,
            termsAcceptText.indexOf(TERMS_OF_USE_STRING),
            termsAcceptText.indexOf(TERMS_OF_USE_STRING) + TERMS_OF_USE_STRING.length,
            0
        )


        val privacySS = object : ClickableSpan() {
            override fun onClick(textView: View) {
                pdfLoader = PDFLoader()
                pdfLoader!!.pdfView = requireView().findViewById(R.id.pdf_view)
                pdfLoader!!.context = context as MainActivity
                loadPrivacyPolicy()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        ss.setSpan(
            privacySS,
            termsAcceptText.indexOf(PERSONAL_DATA_STRING),
            termsAcceptText.indexOf(PERSONAL_DATA_STRING) + PERSONAL_DATA_STRING.length,
            0
        )

        // LinkMovementMethod lets taps on the text reach the ClickableSpans; without it the
        // phrases are not clickable.
        requireView().findViewById<RegularTextView>(R.id.tv_terms_accept_subtitle).movementMethod = LinkMovementMethod.getInstance();
        requireView().findViewById<RegularTextView>(R.id.tv_terms_accept_subtitle).text = ss
    }

    /**
     * Load terms PDF
     */
    fun loadTerms() {
        // Starts the load and shows the panel at once, without waiting for the document to arrive.
        pdfLoader!!.execute(Globals.TERMS_LINK)
        showPDFView()
    }

    /**
     * Load and open privacy policy PDF
     */
    fun loadPrivacyPolicy() {
        pdfLoader!!.execute(Globals.PRIVACY_POLICY_LINK)
        showPDFView()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for both the update and the signup scan codes are handled the same way.
        if(requestCode == Globals.SCAN_CREDIT_CARD_CODE_UPDATE || requestCode == Globals.SCAN_CREDIT_CARD_CODE_SIGNUP) {
            if(data != null && data.hasExtra("io.card.payment.scanResult")) {
                //Get the scanResult from intent
                val scanResult = data.getParcelableExtra<CreditCard>("io.card.payment.scanResult")

                //Set the result
                card = Card(scanResult.cardNumber, scanResult.expiryMonth, scanResult.expiryYear, scanResult.cvv)
                card?.let {
                    // Only a card that passes validation fills the widget and is saved; an invalid
                    // scan changes nothing.
                    if(card!!.validateCard()) {
                        requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setCardNumber(card!!.number)
                        requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setCvcCode(card!!.cvc)
                        card!!.expMonth?.let {
                            // The expiry is set only when a month is present, and the year is then
                            // assumed to be non-null.
                            requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).setExpiryDate(it, card!!.expYear!!)
                        }

                        // Passes the scanned card directly, so the save does not read it back from
                        // the widget.
                        saveStripeInfo(card)
                    }
                } ?: run {
                    Timber.i("TEST CARD IS NULL")
                }
            }
        }
    }

    /**
     * Saves and validates card details to Stripe API
     */
    fun saveStripeInfo(card: Card? = null) {
        // Returns without feedback if the fragment is detached or no user is signed in.
        val context = context ?: return
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser ?: return
        // A new Stripe client is built on each save and handed to the completion.
        val stripe = Stripe(context, "YOUR_STRIPE_PUBLISHABLE_KEY")

        // An explicit card takes precedence over the widget's card; if the widget gives null,
        // nothing happens.
        val paymentCard = card ?: requireView().findViewById<CardInputWidget>(R.id.ciw_card_input).card

        paymentCard?.let {
            if(paymentCard.validateCard()) {
                // Only a validated card opens the progress dialog, whose completion gets the card,
                // the Stripe client, the user and this fragment.
                openDialog(
                    getString(R.string.ADDING_CREDIT_CARD_TITLE),
                    getString(R.string.ADDING_CREDIT_CARD),
                    "",
                    "",
                    true,
                    SaveStripeInfoCompletion(paymentCard, stripe, user, this)
                )
            }
        }
    }

    /**
     * Set file stream to be parsed
     */
    fun fromStream(result: InputStream?) {
        (requireView().findViewById(R.id.pdf_view) as PDFView)
            .fromStream(result)
            .load()
    }

    /**
     * Set PDF view visible
     */
    private fun showPDFView() {
        // The panel becomes visible first, and its movement to the top guideline is animated after
        // that.
        requireView().findViewById<ConstraintLayout>(R.id.cl_pdf_parent).visibility =
            View.VISIBLE

        val set = ConstraintSet()
        // The current constraints are cloned so that only the panel's top constraint changes when
        // applied.
        set.clone(requireView().findViewById<ConstraintLayout>(R.id.frameLayout2))
        set.connect(
            requireView().findViewById<ConstraintLayout>(R.id.cl_pdf_parent).id,
            ConstraintSet.TOP,
            requireView().findViewById<Guideline>(R.id.gl_pdf_top).id,
            ConstraintSet.TOP,
            0
        )

        // Uses the framework TransitionManager, unlike the support version used for the bullet
        // fade. It must be called before applyTo to animate the move.
        android.transition.TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.frameLayout2))
        set.applyTo(requireView().findViewById(R.id.frameLayout2))
    }

    /**
     * Hide PDF view
     */
    fun hidePDFView() {
        // The panel is set to GONE immediately, then its top constraint is moved back to the
        // bottom guideline.
        requireView().findViewById<ConstraintLayout>(R.id.cl_pdf_parent).visibility =
            View.GONE

        val set = ConstraintSet()
        set.clone(requireView().findViewById<ConstraintLayout>(R.id.frameLayout2))
        set.connect(
            requireView().findViewById<ConstraintLayout>(R.id.cl_pdf_parent).id,
            ConstraintSet.TOP,
            requireView().findViewById<Guideline>(R.id.gl_pdf_bottom).id,
            ConstraintSet.TOP,
            0
        )

        android.transition.TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.frameLayout2))
        set.applyTo(requireView().findViewById(R.id.frameLayout2))
    }

}
