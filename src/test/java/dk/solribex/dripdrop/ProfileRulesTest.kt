/*
 * Checks the rules beneath the profile screens, mostly below the UI. It covers the FAQ language
 * choice, how HistoryAdapter renders a visit's price and status, how the usage list follows live
 * changes to history documents, and the helpers DropUtils, UserViewModel, DispatchGroup and the
 * density conversions. Tests that need screens start MainActivity through AppTest and poll with
 * idle; the rest call the classes directly.
 */
package dk.solribex.dripdrop

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.firestore.SetOptions
import dk.solribex.dripdrop.activities.UserViewModel
import dk.solribex.dripdrop.adapters.HistoryAdapter
import dk.solribex.dripdrop.fragments.usage.UsageFragment
import dk.solribex.dripdrop.models.HistoryEntity
import dk.solribex.dripdrop.models.UsagePickupItem
import dk.solribex.dripdrop.models.User
import dk.solribex.dripdrop.utility.AppContent
import dk.solribex.dripdrop.utility.DispatchGroup
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.dpToPxValue
import dk.solribex.dripdrop.utility.pxToDpValue
import dk.solribex.dripdrop.utility.pxToSpValue
import dk.solribex.dripdrop.utility.spToPxValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** Rules under the profile, usage, FAQ and public-call tests. */
class ProfileRulesTest : AppTest() {

    private fun View.shown(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Starts a fresh map activity on each call, so two calls in one test load the FAQ twice. It
     * waits for the list and then for at least one title, so an empty list during loading is not
     * returned.
     */
    private fun faqTitles(): List<String> {
        val main = startMap()
        main.findViewById<View>(R.id.iv_faq).performClick()
        idle { main.findViewById<View>(R.id.rv_faq_list) != null }
        val list = main.findViewById<RecyclerView>(R.id.rv_faq_list)
        idle { texts(list, R.id.tv_faqtitle).isNotEmpty() }
        return texts(list, R.id.tv_faqtitle)
    }

    @Test
    fun faqShowsTheDeviceLanguageListOnlyWhenItHasMoreThanOneEntry() {
        RuntimeEnvironment.setQualifiers("da") // the device language is Danish
        // Merges only the DA list into pages/faq, so the other language lists in that document
        // stay as seeded.
        fun danish(vararg titles: String) = ref("pages/faq").set(hashMapOf("DA" to titles.map { hashMapOf("title" to it, "body" to "Svar") }), SetOptions.merge())
        danish("Kun en")
        // With a single Danish entry, the English titles are still shown.
        assertEquals(listOf("How do I borrow an umbrella?", "What does it cost?", "How do I return it?"), faqTitles())

        danish("Hvad koster det?", "Hvor afleverer jeg den?")
        AppContent.getInstance().setmDefaultArray(null) // a fresh start of the app: the FAQ cache is empty
        AppContent.getInstance().setmLocalizedArray(null)
        // With two Danish entries, the Danish list replaces the English one.
        assertEquals(listOf("Hvad koster det?", "Hvor afleverer jeg den?"), faqTitles())
    }

    @Test
    fun historyRowsShowPriceAndStatusTexts() {
        val main = startMain(location = false)
        val now = System.currentTimeMillis()
        // Binds one entity, picked up two hours (7_200_000 ms) before now and returned either now
        // or not at all, into a fresh holder of a one-item adapter, and returns the row view.
        fun row(status: String, transaction: Map<String, Any>, returned: Boolean = true): View {
            val entity = HistoryEntity(UsagePickupItem(time = Date(now - 7_200_000)), if (returned) UsagePickupItem(time = Date(now)) else null, status, HashMap(transaction))
            val adapter = HistoryAdapter.newInstance(main, arrayListOf(entity)) { _, _ -> }
            return adapter.onCreateViewHolder(FrameLayout(main), adapter.getItemViewType(0)).also { adapter.onBindViewHolder(it, 0) }.itemView
        }
        val returned = row("UMBRELLA_RETURNED", mapOf("currency" to "DKK"))
        // The duration reads 7_200_000 ms as 0d 2h 0m, and a transaction with no amount shows as
        // Free.
        assertEquals(listOf("0d 2h 0m", "Free"), listOf(returned.shown(R.id.tv_total_duration), returned.shown(R.id.tv_total_price)))
        assertEquals("Free", row("UMBRELLA_NO_CHARGE", mapOf("amount" to 0L, "currency" to "DKK")).shown(R.id.tv_total_price))
        // A visit not yet returned shows Not returned, even though its amount is 0.
        assertEquals("Not returned", row("UMBRELLA_LEFT", mapOf("amount" to 0L), returned = false).shown(R.id.tv_total_price))
        val bought = row("USER_BOUGHT_UMBRELLA", mapOf("amount" to 15000L, "currency" to "DKK"))
        // A bought visit puts Bought where the duration would be and shows 15000 hundredths as 150
        // DKK.
        assertEquals(listOf("Bought", "150 DKK"), listOf(bought.shown(R.id.tv_total_duration), bought.shown(R.id.tv_total_price)))
        val error = row("USER_TRANSACTION_ERROR", mapOf("amount" to 1250L, "currency" to "DKK", "status" to "USER_TRANSACTION_ERROR"))
        // 1250 hundredths shows as 12.5 DKK, with no trailing zero.
        assertEquals(listOf("0d 2h 0m", "12.5 DKK"), listOf(error.shown(R.id.tv_total_duration), error.shown(R.id.tv_total_price)))
        assertEquals(View.VISIBLE, error.findViewById<View>(R.id.btn_update_card).visibility)

        // The error row's holder, bound again for a bought row, hides the update-card button.
        val entities = listOf("USER_TRANSACTION_ERROR", "USER_BOUGHT_UMBRELLA").map { HistoryEntity(UsagePickupItem(time = Date(now)), null, it, hashMapOf<String, Any>("amount" to 1250L)) }
        val adapter = HistoryAdapter.newInstance(main, ArrayList(entities)) { _, _ -> }
        // The same holder is bound to the error entity and then to the bought one, as a recycled
        // row would be, so the second bind must hide the button again.
        val recycled = adapter.onCreateViewHolder(FrameLayout(main), 0).also { adapter.onBindViewHolder(it, 0); adapter.onBindViewHolder(it, 1) }
        assertEquals(View.GONE, recycled.itemView.findViewById<View>(R.id.btn_update_card).visibility)
    }

    @Test
    fun usageHistoryFollowsAddedModifiedAndRemovedDocuments() {
        val main = startMap()
        val history = ref("users/${signIn(main)}").collection("history")
        fun visit(status: String, stand: String, hoursAgo: Long) = hashMapOf("status" to status, "transaction" to hashMapOf("amount" to 0L),
            "pickup" to hashMapOf("stand" to ref("stands/$stand"), "time" to Date(System.currentTimeMillis() - hoursAgo * 3_600_000)))
        history.document("h1").set(visit("UMBRELLA_RETURNED", "nyhavn", 48))
        history.document("h2").set(visit("UMBRELLA_LEFT", "norreport", 1))
        main.findViewById<View>(R.id.iv_profile).performClick()
        idle { main.mCurrentFragment?.view != null }
        main.findViewById<View>(R.id.cl_usage).performClick()
        idle { main.mCurrentFragment is UsageFragment && main.mCurrentFragment!!.view != null }
        // Only h1 is in the second tab at first, since h2 is still UMBRELLA_LEFT.
        main.findViewById<TabLayout>(R.id.tabbar).getTabAt(1)!!.select()
        val list = main.findViewById<RecyclerView>(R.id.rv_usage_list)
        val stands = { texts(list, R.id.tv_pickup_store) }
        idle { stands() == listOf("Nyhavn") }

        history.document("h3").set(visit("UMBRELLA_RETURNED", "kongens-nytorv", 24))
        idle { stands().size == 2 }
        // A new returned visit from 24 hours back goes above the 48-hour one, newest first.
        assertEquals(listOf("Kongens Nytorv", "Nyhavn"), stands())

        // The merge keeps h2's pickup, so once returned it enters this tab at the top, being only
        // an hour old.
        history.document("h2").set(hashMapOf("status" to "UMBRELLA_RETURNED"), SetOptions.merge())
        idle { stands().size == 3 }
        assertEquals(listOf("Nørreport", "Kongens Nytorv", "Nyhavn"), stands())

        history.document("h1").set(hashMapOf("status" to "USER_BOUGHT_UMBRELLA"), SetOptions.merge())
        // h1 stays last as the oldest, and its change to bought shows in place as Bought.
        idle { texts(list, R.id.tv_total_duration)[2] == "Bought" }
        assertEquals("Bought", texts(list, R.id.tv_total_duration)[2])

        history.document("h3").delete()
        idle { stands().size == 2 }
        assertEquals(listOf("Nørreport", "Nyhavn"), stands())
    }

    @Test
    fun timeDifferenceAndItsLabel() {
        val utils = DropUtils()
        // A null at either end gives 0 rather than a difference.
        assertEquals(listOf(3000L, 0L, 0L), listOf(utils.getDifference(5000, 2000), utils.getDifference(null, 2000), utils.getDifference(5000, null)))
        // 90_061_000 ms is 1 day + 1 hour + 1 minute + 1 second, and the second is dropped.
        // Likewise 86_399_999 ms, one millisecond short of a day, is truncated to 0d 23h 59m
        // rather than rounded up.
        assertEquals("1d 1h 1m", utils.returnDateString(90_061_000, RuntimeEnvironment.getApplication()))
        assertEquals("0d 23h 59m", utils.returnDateString(86_399_999, RuntimeEnvironment.getApplication()))
        assertEquals("", utils.returnDateString(90_061_000, null))
    }

    @Test
    fun aMissingUserDocumentPostsNothing() {
        val model = UserViewModel()
        val posted = mutableListOf<User?>()
        model.user.observeForever { posted.add(it) }
        // A user id with no document posts nothing, not even a null.
        model.getUser("nobody")
        idle { true } // one pass of the main looper delivers the read
        assertEquals(emptyList<User?>(), posted)

        db.collection("users").document("u1").set(hashMapOf("balance" to 5.0))
        model.loadUser("u1")
        idle { true }
        // Loading a missing user after a found one adds no post, so 5.0 stays the only value.
        model.loadUser("nobody")
        idle { true }
        assertEquals(listOf(5.0), posted.map { it?.balance })
    }

    @Test
    fun dispatchGroupRunsOnceEveryEnterIsMatchedByALeave() {
        val group = DispatchGroup()
        var runs = 0
        // A callback registered while no enter is pending does not run yet. It runs exactly once,
        // when the second leave brings the two enters back to zero.
        group.notify(Runnable { runs++ })
        assertEquals(0, runs)
        group.enter()
        group.enter()
        group.leave()
        assertEquals(0, runs)
        group.leave()
        assertEquals(1, runs)
    }

    @Test
    fun conversionsUseTheScreenDensity() {
        RuntimeEnvironment.setQualifiers("xxhdpi")
        // xxhdpi has density 3: 5 dp is 15 px, and 10 px is 3.33 dp, truncated to 3 for the Int
        // result.
        assertEquals(listOf(15, 3), listOf(5.dpToPxValue(), 10.pxToDpValue()))
        // The scaled density is also 3 here, so 2 sp is 6 px, and 9 px is 3 sp from either the Int
        // or the Float overload.
        assertEquals(listOf(6f, 3f, 3f), listOf(2.spToPxValue(), 9.pxToSpValue(), 9f.pxToSpValue()))
    }
}
