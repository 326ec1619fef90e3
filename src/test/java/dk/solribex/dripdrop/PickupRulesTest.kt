/*
 * Checks the rules under the pickup flow on a MainActivity from AppTest's fresh host: which state
 * validateUser reports for each kind of account, which dialog each release answer ends in, how the
 * bay grid sizes its columns and marks a bay, and when the push dialog gate is shut. Accounts are
 * made first with account, which leaves nobody signed in. The user is then signed in on
 * MainActivity itself. Release answers come either from the host started in startHost or from
 * ReleaseApi, a local HTTP server that rewrites Globals.RELEASE_API_URL when built and is stopped
 * in a finally block.
 */
package dk.solribex.dripdrop

import android.app.Dialog
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.fragments.pickupflow.PickupUmbrellaFragment
import dk.solribex.dripdrop.fragments.pickupflow.UnlockingFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.CreditCardFragment
import dk.solribex.dripdrop.utility.Globals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress

/** The rules the pickup jobs rest on: validateUser, the release statuses, the bay grid, the push gate. */
class PickupRulesTest : PickupAppTest() {

    // ---- validateUser -----------------------------------------------------------------------

    @Test
    fun validateUserChecksTheCardBeforeTheInventoryAndNoDocumentMeansNoCard() {
        val full = mapOf("slot1" to "umbrellas/u1")
        // With inventory null, account writes no user document, so this user exists only in
        // sign-in.
        val noDocument = account("+4530000001", inventory = null)
        val noCardFull = account("+4530000002", card = false, inventory = full)
        val cardFull = account("+4530000003", inventory = full)
        val oneFree = account("+4530000004", inventory = mapOf("slot1" to "umbrellas/u1", "slot2" to null, "slot3" to "umbrellas/u3"))
        // Every account above ended signed out, so MainActivity starts with nobody signed in.
        val main = startMain()

        // Plain signIn rather than signInAs, because signInAs waits for the view model to hold
        // this uid, which cannot happen without a user document.
        signIn(main, "+4530000001")
        idle()
        assertEquals(noDocument, main.mAuth.currentUser!!.uid)
        assertNull(userOf(main))
        // A missing document counts as a missing card.
        assertEquals("MISSING_CREDIT_CARD", state(main))

        signInAs(main, "+4530000002", noCardFull)
        // This user's inventory is full too, yet the card is what gets reported, so the card check
        // comes first.
        assertEquals("MISSING_CREDIT_CARD", state(main))

        signInAs(main, "+4530000003", cardFull)
        assertEquals("INVENTORY_FULL", state(main))

        signInAs(main, "+4530000004", oneFree)
        // Two of three slots are taken, and the one null slot is enough for SUCCESS.
        assertEquals("SUCCESS", state(main))
    }

    // ---- UnlockingFragment statuses ---------------------------------------------------------

    @Test
    fun releaseApiStatusesFromTheStandInOpenTheirDialogs() {
        val main = signedInMain()

        // Rådhuspladsen has no umbrellas; Christianshavn is offline (no answer in time).
        val empty = unlock(main, "https://dripdrop.example/stand/radhuspladsen")!!
        assertEquals(main.getString(R.string.NO_AVAILABLE_UMBRELLAS_TITLE), empty.text(R.id.tv_general_dialog_title))
        assertEquals(main.getString(R.string.NO_AVAILABLE_UMBRELLAS), empty.text(R.id.tv_general_dialog_message))
        assertNull(shown(main))
        empty.onBackPressed() // closed with Back: later dialogs still show
        idle()
        assertFalse(empty.isShowing)

        val offline = unlock(main, "https://dripdrop.example/stand/christianshavn")!!
        assertEquals(main.getString(R.string.TIMEOUT), offline.text(R.id.tv_general_dialog_title))
        assertEquals(main.getString(R.string.GLOBAL_ERROR_MESSAGE), offline.text(R.id.tv_general_dialog_message))
        assertNull(shown(main))

        // Signed out, there is no token for the API: the screen ends in the error dialog.
        close(offline)
        // The earlier dialog is closed before signing out, so the next unlock's wait can end only
        // on the dialog that unlock opens.
        FirebaseAuth.getInstance().signOut()
        val noToken = unlock(main, "https://dripdrop.example/stand/nyhavn")!!
        // The title is compared with a literal, not a string resource.
        assertEquals("Error", noToken.text(R.id.tv_general_dialog_title))
        assertNull(shown(main))
    }

    @Test
    fun otherReleaseStatusesOpenTheirDialogsAndLowBalanceOffersACardChange() {
        val main = signedInMain()
        // Building ReleaseApi points Globals.RELEASE_API_URL at its server, so every unlock until
        // stop asks it; the finally block stops it even when an assertion fails.
        val api = ReleaseApi()
        try {
            api.reply = """{"error":"user_inventory_full"}"""
            // A bare path with no scheme or host still yields the stand id nyhavn, as standIds
            // shows at the end.
            val full = unlock(main, "stand/nyhavn")!!
            assertEquals(main.getString(R.string.INVENTORY_FULL_TITLE), full.text(R.id.tv_general_dialog_title))
            assertEquals(main.getString(R.string.CLOSE), full.text(R.id.btn_dialog_positive))
            close(full)

            // An error value the app has no case for falls through to the generic Error dialog.
            api.reply = """{"error":"something_new"}"""
            val unknown = unlock(main, "stand/nyhavn")!!
            assertEquals("Error", unknown.text(R.id.tv_general_dialog_title))
            assertEquals(main.getString(R.string.GLOBAL_ERROR_MESSAGE), unknown.text(R.id.tv_general_dialog_message))
            close(unknown)

            api.reply = """{"error":"user_balance_not_full"}"""
            val low = unlock(main, "stand/nyhavn")!!
            assertEquals(main.getString(R.string.LOW_BALANCE_TITLE), low.text(R.id.tv_general_dialog_title))
            assertEquals(main.getString(R.string.CHANGE_CREDITCARD_TITLE), low.text(R.id.btn_dialog_positive))
            // The positive button here is the card-change button, so closing the dialog leads on
            // to CreditCardFragment.
            close(low)
            idle { shown(main) is CreditCardFragment }
            assertTrue(shown(main) is CreditCardFragment)
            // Three unlocks made three requests, each with the last path segment of the code as
            // standId.
            assertEquals(listOf("nyhavn", "nyhavn", "nyhavn"), api.standIds)
        } finally {
            api.stop()
        }
    }

    @Test
    fun successOpensThePickupGridWithSizeAndBay() {
        val main = signedInMain()
        val api = ReleaseApi()
        try {
            api.reply = """{"status":"ok","size":12,"visualBay":5}"""
            // Null means the wait ended on the grid rather than on a dialog.
            assertNull(unlock(main, "https://dripdrop.example/stand/kongens-nytorv"))
            assertEquals(listOf("kongens-nytorv"), api.standIds)
            val grid = grid(main.mCurrentFragment)!!
            assertEquals(12, grid.adapter!!.itemCount)
            // Twelve bays divided by four gives three columns.
            assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
            assertEquals(View.VISIBLE, cell(grid, "5")!!.findViewById<View>(R.id.stand_number_border).visibility)
        } finally {
            api.stop()
        }
    }

    // ---- PickupUmbrellaFragment -------------------------------------------------------------

    @Test
    fun bayGridHasAQuarterOfTheBaysAsColumnsAndHighlightsTheOneBasedBay() {
        val main = startMain()

        // Sixteen bays with bay 3 marked: 16 / 4 gives 4 columns.
        val sixteen = openGrid(main, 16, 3)
        assertEquals(4, (sixteen.layoutManager as GridLayoutManager).spanCount)
        assertEquals(0.4f, (sixteen.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth)
        assertEquals(16, sixteen.adapter!!.itemCount)
        assertEquals(View.VISIBLE, cell(sixteen, "3")!!.findViewById<View>(R.id.stand_number_border).visibility)
        for (other in listOf("1", "2", "4", "5")) {
            assertEquals(View.GONE, cell(sixteen, other)!!.findViewById<View>(R.id.stand_number_border).visibility)
        }

        val eight = openGrid(main, 8, 1)
        assertEquals(2, (eight.layoutManager as GridLayoutManager).spanCount)
        // Eight bays give 2 columns, and the grid's width share doubles from 0.4 to 0.8.
        assertEquals(0.8f, (eight.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth)
        // Bay 1 marks the cell labelled 1, so bay numbers are one-based.
        assertEquals(View.VISIBLE, cell(eight, "1")!!.findViewById<View>(R.id.stand_number_border).visibility)
        assertEquals(View.GONE, cell(eight, "2")!!.findViewById<View>(R.id.stand_number_border).visibility)
    }

    // ---- push dialog gate -------------------------------------------------------------------

    @Test
    fun pushGateIsShutOnlyWhileAPushDialogIsOpen() {
        val main = startMain()

        // A returned-umbrella push never shuts the gate.
        push("Returned", "Thanks for returning it", mapOf("localization_key" to Globals.RETURNED_UMBRELLA))
        idle()
        assertEquals("Returned", dialog()!!.text(R.id.tv_general_dialog_title))
        // The dialog is open, yet isShowingPush stays false.
        assertFalse(main.isShowingPush)
        close(dialog()!!)

        // An empty title or message shows no dialog and leaves the gate open; so does the
        // membership push, whose extra broadcast carries no type.
        push("", "A message without a title")
        push("A title without a message", "")
        // No title or body: only the data map is sent.
        push(data = mapOf("localization_key" to "EmployerAcceptedMembershipNotification"))
        idle()
        assertNull(dialog())
        assertFalse(main.isShowingPush)

        // A card_updated push shuts the gate while its dialog is open; closing it opens the gate.
        push("Card updated", "One", mapOf("localization_key" to Globals.DIALOG_CREDIT_CARD_UPDATED))
        idle()
        assertTrue(main.isShowingPush)
        close(dialog()!!)
        assertFalse(main.isShowingPush)
        // The gate is open again, so this push gets its own dialog.
        push("Second", "Two", mapOf("localization_key" to "other"))
        idle()
        assertEquals("Second", dialog()!!.text(R.id.tv_general_dialog_title))
    }

    // ---- helpers ----------------------------------------------------------------------------

    private fun state(main: MainActivity): String {
        var state = ""
        // The state is read right after validateUser returns, so this relies on the callback
        // having run during the call.
        main.validateUser { state = it }
        return state
    }

    /** MainActivity with a signed-in user who has a card and a free slot (the release API needs a token). */
    private fun signedInMain(): MainActivity {
        val uid = account("+4530000100", inventory = mapOf("slot1" to null))
        val main = startMain()
        signInAs(main, "+4530000100", uid)
        return main
    }

    /** Opens the unlocking screen for a scanned code; the dialog it ends in, or null on the pickup grid. */
    private fun unlock(main: MainActivity, code: String): Dialog? {
        main.navigateToFragment(UnlockingFragment.newInstance(code))
        // Waits for either ending: a dialog with no fragment left in R.id.main, or a grid with
        // laid-out cells.
        idle { (dialog() != null && shown(main) == null) || (grid(main.mCurrentFragment)?.childCount ?: 0) > 0 }
        return dialog()
    }

    private fun close(dialog: Dialog) {
        dialog.findViewById<Button>(R.id.btn_dialog_positive).performClick()
        idle()
        // Each close idles first, so the dismissal and any navigation it starts have run before
        // the next step.
        assertFalse(dialog.isShowing)
    }

    private fun openGrid(main: MainActivity, count: Int, visualBay: Int) = run {
        main.navigateToFragment(PickupUmbrellaFragment.newInstance(count, visualBay))
        // The grid counts as open once its adapter is set and it has laid-out children.
        idle { (grid(main.mCurrentFragment)?.childCount ?: 0) > 0 }
        grid(main.mCurrentFragment)!!
    }

    /** A release API answering what the test sets (the stand-in answers only from the stand documents). */
    private class ReleaseApi {
        @Volatile var reply = """{"error":"timeout"}"""
        /**
         * Synchronized because the handler adds from the server's thread while the test reads.
         */
        val standIds = java.util.Collections.synchronizedList(ArrayList<String>())
        /**
         * Port 0 lets the system pick a free port, which is read back below for the URL.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v2/release-umbrella") { ex ->
                ex.requestURI.query.split("&").firstOrNull { it.startsWith("standId=") }?.let { standIds.add(it.removePrefix("standId=")) }
                val body = reply.toByteArray()
                ex.responseHeaders.set("Content-Type", "application/json")
                // Status 200 with the exact body length, whatever the reply holds, so the app's
                // handling depends on the JSON alone.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }

        init { Globals.RELEASE_API_URL = "http://127.0.0.1:${server.address.port}" }

        /**
         * Stops at once, with no wait for open exchanges.
         */
        fun stop() = server.stop(0)
    }
}
