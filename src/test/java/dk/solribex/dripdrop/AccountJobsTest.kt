/*
 * Drives the app through Robolectric from the map screen. Each test starts MainActivity, clicks by
 * view id, settles the main looper after each step, and then checks fragments, dialogs, the
 * Firestore user document and started intents. Helpers from AppTest start the map, sign in, write
 * the user document and wait on conditions; the private helpers here only click, go back, settle,
 * poll in real time and feed card.io results. Tests that reach Stripe either wait for its call to
 * fail or shadow token creation so the flow reaches the billing calls, whose outcome follows
 * FirebaseFunctions.paid.
 */
package dk.solribex.dripdrop

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.functions.FirebaseFunctions
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import com.stripe.android.view.CardInputWidget
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.firestore.TermsController
import dk.solribex.dripdrop.fragments.profile.moremenu.AboutFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.CreditCardFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.RefundFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.TermsOfServiceFragment
import dk.solribex.dripdrop.fragments.signup.SignupPhoneFragment
import dk.solribex.dripdrop.fragments.signup.SignupTermsFragment
import dk.solribex.dripdrop.fragments.signup.SignupValidateFragment
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import java.util.Date

/**
 * Phone sign-in, card signup, the more menu and card update; then the rules they rest on: sign-in
 * errors, card validation and the billing paid/unpaid path.
 */
class AccountJobsTest : AppTest() {

    @Test
    fun phoneSignInByTypedCodeWritesDevicePropertiesAndReturnsToMap() {
        val main = startMap()
        val banner = main.findViewById<View>(R.id.cl_signin_banner)
        // While signed out, the map shows the sign-in banner; the test requires it to be gone
        // again at the end.
        assertEquals(View.VISIBLE, banner.visibility)
        click(main, R.id.iv_profile)
        assertTrue(main.mCurrentFragment is SignupPhoneFragment)
        main.findViewById<EditText>(R.id.et_phone_number).setText("+4512345678")
        click(main, R.id.btn_send_code)
        assertTrue(main.mCurrentFragment is SignupValidateFragment)
        // The last log line under PhoneAuthProvider.LOG_TAG announces the code for exactly the
        // typed number.
        assertTrue(ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG).last().msg.startsWith("Verification code for +4512345678: "))

        click(main, R.id.btn_did_not_login)
        // Typing the code is enough to sign in: no submit click follows, and the test waits until
        // every fragment is gone.
        main.findViewById<EditText>(R.id.et_verification_id).setText(sentCode())
        idle { main.supportFragmentManager.fragments.isEmpty() }
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("+4512345678", user.phoneNumber)
        // The device map is read straight from the user's document; last_launch must lie within a
        // minute of now.
        val device = ref("users/${user.uid}").get().result!!.get("device") as Map<*, *>
        assertEquals("1.2.3", device["appVersion"])
        assertEquals("Android ${Build.VERSION.RELEASE}(35)", device["osVersion"])
        assertEquals("en", device["language"])
        assertEquals(FirebaseInstanceId.getInstance().token, device["fcmToken"])
        assertTrue(System.currentTimeMillis() - (device["last_launch"] as Date).time < 60_000)
        // Sign-in ends with an empty back stack, back on the map.
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun cardSignupShowsPricesAndDocumentsAndSavesAScannedCard() {
        // A user without a card opens the card signup from the center button.
        val main = signedIn(card = false)
        // Left before the payment model arrives (read afresh): nothing fails.
        TermsController.instance.paymentModel = null
        // Only pending fragment transactions run here, not the main looper, so back is pressed
        // before any queued main-thread work; the next open must still fill the prices.
        main.findViewById<View>(R.id.cl_center_menu_btn).performClick()
        main.supportFragmentManager.executePendingTransactions()
        back(main)

        click(main, R.id.cl_center_menu_btn)
        // Waits until the price bullets are filled; the expected texts come from the payment model
        // in the test data.
        idle { main.findViewById<TextView>(R.id.tv_bullet_two)?.text?.isNotEmpty() == true }
        assertTrue(main.mCurrentFragment is SignupTermsFragment)
        assertEquals("10 DKK per started day", main.text(R.id.tv_bullet_two))
        assertEquals("Never more than 150 DKK per umbrella", main.text(R.id.tv_bullet_three))

        val subtitle = main.findViewById<TextView>(R.id.tv_terms_accept_subtitle)
        // The subtitle's clickable spans are sorted by start offset so they zip with the titles in
        // reading order: terms first, then privacy.
        val links = (subtitle.text as Spanned).let { s -> s.getSpans(0, s.length, ClickableSpan::class.java).sortedBy { s.getSpanStart(it) } }
        val pdf = main.findViewById<PDFView>(R.id.pdf_view)
        for ((link, title) in links.zip(listOf("Terms of service", "Privacy policy"))) {
            link.onClick(subtitle)
            // Each link loads a PDF into the overlay's PDFView. The loaded bytes must be a PDF
            // containing the link's title, and the close button hides the overlay.
            idle { pdf.loadedBytes?.let { String(it).contains(title) } == true }
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_pdf_parent).visibility)
            assertTrue(String(pdf.loadedBytes!!).startsWith("%PDF"))
            assertTrue(String(pdf.loadedBytes!!).contains(title))
            click(main, R.id.iv_close_pdf)
            assertEquals(View.GONE, main.findViewById<View>(R.id.cl_pdf_parent).visibility)
        }

        // With no card entered, next opens no dialog.
        click(main, R.id.btn_next_terms)
        assertNull(dialog())

        // A scanned card fills the input and starts saving at once; Stripe's token call fails
        // here, so the dialog ends on the general error and the signup screen remains.
        scan(main, "4242424242424242")
        assertEquals("4242424242424242", main.findViewById<CardInputWidget>(R.id.ciw_card_input).card!!.number)
        assertEquals(main.getString(R.string.ADDING_CREDIT_CARD_TITLE), dialog()!!.text(R.id.tv_general_dialog_title))
        waitFor { dialog()?.text(R.id.tv_general_dialog_title) == main.getString(R.string.ERROR) }
        assertEquals(main.getString(R.string.GLOBAL_ERROR_MESSAGE), dialog()!!.text(R.id.tv_general_dialog_message))
        assertTrue(main.mCurrentFragment is SignupTermsFragment)
    }

    @Test
    fun moreMenuShowsCardAndVersionAndOpensItsScreens() {
        // Covers every more-menu entry for a user with a card, then logs out and signs in as a
        // second user who has none.
        val main = signedIn(card = true)
        click(main, R.id.iv_profile, R.id.iv_more_menu)
        // The card display shows only the last four digits behind a mask.
        assertEquals("**** 4242", main.text(R.id.tv_card_number_display))
        assertEquals("DripDrop v1.2.3", main.text(R.id.tv_version))

        click(main, R.id.cl_credit_card_change)
        assertTrue(main.mCurrentFragment is CreditCardFragment)
        back(main)

        click(main, R.id.cl_refund_deposit)
        assertTrue(main.mCurrentFragment is RefundFragment)
        // The refund button starts a chooser wrapping a SENDTO mail intent whose mailto subject
        // begins with Refund.
        click(main, R.id.btn_refund)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.data.toString().startsWith("mailto:contact%40dripdrop.example?subject=Refund"))

        click(main, R.id.cl_tos)
        assertTrue(main.mCurrentFragment is TermsOfServiceFragment)
        val pdf = main.findViewById<PDFView>(R.id.pdf_view)
        // The terms screen loads its PDF by itself, without a link click.
        idle { pdf.loadedBytes != null }
        assertTrue(String(pdf.loadedBytes!!).let { it.startsWith("%PDF") && it.contains("Terms of service") })
        back(main)

        click(main, R.id.cl_about)
        assertTrue(main.mCurrentFragment is AboutFragment)
        assertEquals("DripDrop v1.2.3", main.text(R.id.tv_about_version))
        assertEquals("contact@dripdrop.example", main.text(R.id.tv_about_contact))
        back(main)

        click(main, R.id.tv_logout)
        // Logging out clears the Firebase user and brings the sign-in banner back.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_signin_banner).visibility)

        // The next user, who has no card, inherits nothing from the last one.
        back(main); back(main)
        signIn(main, "+4599887766")
        click(main, R.id.iv_profile, R.id.iv_more_menu)
        // The earlier card must not linger. Change card leads to signup instead of the update
        // screen, and the center button places signup in R.id.main.
        assertNotEquals("**** 4242", main.text(R.id.tv_card_number_display))
        click(main, R.id.cl_credit_card_change)
        assertTrue(main.mCurrentFragment is SignupTermsFragment)
        back(main)
        click(main, R.id.cl_center_menu_btn)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main) is SignupTermsFragment)
    }

    @Test
    fun cardUpdateEnablesSaveForAValidCardAndReportsStripeFailure() {
        // The update screen's save stays disabled at half alpha until the widget holds a complete,
        // valid card.
        val main = signedIn(card = true)
        click(main, R.id.iv_profile, R.id.iv_more_menu, R.id.cl_credit_card_change)
        val save = main.findViewById<View>(R.id.btn_update_credit_card)
        assertFalse(save.isEnabled)
        assertEquals(0.5f, save.alpha)

        main.findViewById<CardInputWidget>(R.id.ciw_card_input).apply {
            setCardNumber("4242424242424242"); setExpiryDate(12, 2030); setCvcCode("123")
        }
        settle()
        assertTrue(save.isEnabled)
        assertEquals(1f, save.alpha)

        // Saving by the button and saving by a scan both show the adding dialog and end on the
        // error, since no token comes back from Stripe here.
        save.performClick()
        assertEquals(main.getString(R.string.ADDING_CREDIT_CARD_TITLE), dialog()!!.text(R.id.tv_general_dialog_title))
        waitFor { dialog()?.text(R.id.tv_general_dialog_title) == main.getString(R.string.ERROR) }
        assertEquals(main.getString(R.string.GLOBAL_ERROR_MESSAGE), dialog()!!.text(R.id.tv_general_dialog_message))
        dialog()!!.dismiss()

        scan(main, "5555555555554444")
        assertEquals("5555555555554444", main.findViewById<CardInputWidget>(R.id.ciw_card_input).card!!.number)
        assertEquals(main.getString(R.string.ADDING_CREDIT_CARD_TITLE), dialog()!!.text(R.id.tv_general_dialog_title))
        waitFor { dialog()?.text(R.id.tv_general_dialog_title) == main.getString(R.string.ERROR) }
    }

    // Rules the jobs rest on.

    @Test
    fun signInErrorsShowTheErrorDialogAndLeaveTheUserSignedOut() {
        val main = startMap()
        // An empty number is stopped at the phone screen with PHONE_NUMBER_MISSING.
        click(main, R.id.iv_profile, R.id.btn_send_code)
        assertEquals(main.getString(R.string.PHONE_NUMBER_MISSING), dialog()!!.text(R.id.tv_general_dialog_message))
        assertTrue(main.mCurrentFragment is SignupPhoneFragment)
        dialog()!!.dismiss()

        main.findViewById<EditText>(R.id.et_phone_number).setText("12345")
        click(main, R.id.btn_send_code)
        // A short number passes the phone screen's own check but is rejected by sign-in, with the
        // number in the message.
        assertEquals("Invalid phone number: 12345", dialog()!!.text(R.id.tv_general_dialog_message))
        dialog()!!.dismiss()
        back(main)

        main.findViewById<EditText>(R.id.et_phone_number).setText("+4587654321")
        click(main, R.id.btn_send_code, R.id.btn_did_not_login)
        // The wrong code is the sent one plus one, wrapped to six digits: 123456 gives 123457, and
        // 999999 gives 000000.
        val wrong = "%06d".format((sentCode().toInt() + 1) % 1_000_000)
        main.findViewById<EditText>(R.id.et_verification_id).setText(wrong)
        settle()
        // A wrong code shows the error, leaves no user signed in and keeps the validation screen.
        assertEquals("invalid code", dialog()!!.text(R.id.tv_general_dialog_message))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.mCurrentFragment is SignupValidateFragment)
    }

    @Test
    fun cardUpdateSaveIsEnabledOnlyForAValidCard() {
        val main = signedIn(card = true)
        click(main, R.id.iv_profile, R.id.iv_more_menu, R.id.cl_credit_card_change)
        val save = main.findViewById<View>(R.id.btn_update_credit_card)
        val input = main.findViewById<CardInputWidget>(R.id.ciw_card_input)
        // Each field alone can disable save: a number failing the Luhn check, an expiry in the
        // past, or a one-digit CVC. Restoring the field enables save again, with no settle in
        // between.
        input.setCardNumber("4242424242424241"); input.setExpiryDate(12, 2030); input.setCvcCode("123")
        assertFalse(save.isEnabled)
        input.setCardNumber("4242424242424242")
        assertTrue(save.isEnabled)
        input.setExpiryDate(1, 2020)
        assertFalse(save.isEnabled)
        input.setExpiryDate(12, 2030)
        assertTrue(save.isEnabled)
        input.setCvcCode("1")
        assertFalse(save.isEnabled)
        assertEquals(0.5f, save.alpha)
    }

    /** Stripe hands out a token (its server is out of reach here); billing decides the rest, and a refusal shows the error dialog. */
    @Test
    @Config(shadows = [StripeGivesToken::class], instrumentedPackages = ["com.stripe.android"])
    fun billingPaidTakesDepositAndClearsSignupUnpaidStopsAtAddCard() {
        // Without a saved card, change card leads to signup.
        val main = signedIn(card = false)
        click(main, R.id.iv_profile, R.id.iv_more_menu, R.id.cl_credit_card_change)
        assertTrue(main.mCurrentFragment is SignupTermsFragment)
        main.findViewById<CardInputWidget>(R.id.ciw_card_input).apply {
            setCardNumber("4242424242424242"); setExpiryDate(12, 2030); setCvcCode("123")
        }

        // The shadowed createToken answers synchronously, so SaveStripeInfoCompletion has already
        // set the deposit title when performClick returns.
        main.findViewById<View>(R.id.btn_next_terms).performClick()
        assertEquals(main.getString(R.string.TERMS_DEPOSIT_TITLE), dialog()!!.text(R.id.tv_general_dialog_title))
        settle()
        // With paid false, the first billing call, addCard, is refused, and the signup fragment is
        // still present.
        refused(main)
        assertTrue(main.supportFragmentManager.fragments.any { it is SignupTermsFragment })

        // The card is stored (addCard paid), then the deposit is refused.
        FirebaseFunctions.paid = true
        // paid is true only while the click runs, which covers addCard; it is false again before
        // settle reaches payDeposit, so the deposit is refused.
        main.findViewById<View>(R.id.btn_next_terms).performClick()
        FirebaseFunctions.paid = false
        settle()
        refused(main)

        FirebaseFunctions.paid = true
        // paid stays true through settle, so both calls succeed: no dialog is left and every
        // fragment is cleared.
        main.findViewById<View>(R.id.btn_next_terms).performClick()
        settle()
        FirebaseFunctions.paid = false
        assertNull(dialog())
        assertTrue(main.supportFragmentManager.fragments.isEmpty())

        // Card update: stored, then the deposit is refused.
        writeUser(FirebaseAuth.getInstance().currentUser!!.uid, card = true)
        // Settling after the user document gains a card lets the app see it, so change card now
        // opens CreditCardFragment.
        settle()
        click(main, R.id.iv_profile, R.id.iv_more_menu, R.id.cl_credit_card_change)
        assertTrue(main.mCurrentFragment is CreditCardFragment)
        main.findViewById<CardInputWidget>(R.id.ciw_card_input).apply {
            setCardNumber("4242424242424242"); setExpiryDate(12, 2030); setCvcCode("123")
        }
        FirebaseFunctions.paid = true
        main.findViewById<View>(R.id.btn_update_credit_card).performClick()
        FirebaseFunctions.paid = false
        settle()
        refused(main)
    }

    /** The error dialog of a refused payment step, then closed. */
    private fun refused(main: MainActivity) {
        assertEquals(main.getString(R.string.ERROR), dialog()!!.text(R.id.tv_general_dialog_title))
        dialog()!!.dismiss()
        settle()
    }

    /** Signed in (before the app starts) as a user with or without a saved card; the map running. */
    private fun signedIn(card: Boolean): MainActivity {
        // signIn runs on a bare Activity, so the user exists before MainActivity starts; its
        // result is the uid that writeUser takes.
        writeUser(signIn(Robolectric.buildActivity(Activity::class.java).get()), card)
        return startMap()
    }

    /**
     * Runs every task queued on the main looper, so posted UI work lands before the next
     * assertion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Settling after each click lets the fragment it opened exist before the next id is looked up.
     */
    private fun click(main: MainActivity, vararg ids: Int) = ids.forEach { main.findViewById<View>(it).performClick(); settle() }

    /** Waits in real time (up to 15 s) for work off the main thread, such as Stripe's failing call. */
    private fun waitFor(done: () -> Boolean) {
        // 15_000_000_000 ns is the 15 s deadline. The loop settles and sleeps 20 ms per round and
        // returns silently on timeout, leaving the next assertion to fail.
        val end = System.nanoTime() + 15_000_000_000
        while (!done() && System.nanoTime() < end) { settle(); Thread.sleep(20) }
    }

    private fun back(main: MainActivity) { main.onBackPressed(); settle() }

    /** The scan button starts card.io; its result comes back as card.io returns it. */
    private fun scan(main: MainActivity, number: String) {
        click(main, R.id.cl_scan_card)
        // The card.io request is taken from the activity's started-for-result queue. It is
        // answered with RESULT_OK and a CreditCard under card.io's scan result key; expiry and CVC
        // are fixed, so only the number varies.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, request.intent.component!!.className)
        val result = Intent().putExtra("io.card.payment.scanResult", CreditCard(number, 12, 2030, "123", null, null))
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    /** Stands in for Stripe's token server, which can't be reached here; the app's own Stripe client calls it. */
    @Implements(Stripe::class)
    class StripeGivesToken {
        /**
         * Robolectric puts this in place of Stripe.createToken, and the test's
         * instrumentedPackages lets it shadow a non-Android class. It calls onSuccess on the
         * calling thread with a tok_test token built from the card.
         */
        @Implementation
        fun createToken(card: Card, callback: TokenCallback) = callback.onSuccess(Token("tok_test", false, Date(), false, card))
    }
}
