/*
 * Drives whole user journeys under Robolectric. Each test seeds Firestore documents through the
 * inherited AppTest helpers, starts MainActivity, taps views and polls with idle until the
 * expected fragment or text appears. It then asserts on the screen and on what was written back.
 * The open helper pairs each tap with the showing check, so every navigation step waits for its
 * fragment to be resumed in the R.id.main container. The last test calls GoogleController directly
 * with an OkHttpClient that answers in-process.
 */
package dk.solribex.dripdrop

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.activities.SplashScreenActivity
import dk.solribex.dripdrop.fragments.map.FAQFragment
import dk.solribex.dripdrop.fragments.map.SingleFAQFragment
import dk.solribex.dripdrop.fragments.morefragment.MoreMenuFragment
import dk.solribex.dripdrop.fragments.profile.BuyUmbrellaFragment
import dk.solribex.dripdrop.fragments.profile.MessagesFragment
import dk.solribex.dripdrop.fragments.profile.ProfileFragment
import dk.solribex.dripdrop.fragments.profile.PromotionFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.CreditCardFragment
import dk.solribex.dripdrop.fragments.usage.UsageFragment
import dk.solribex.dripdrop.network.GoogleController
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Profile, usage, FAQ and the public calls with no caller in the app. */
class ProfileJobsTest : AppTest() {

    /**
     * Prices are in hundredths: maxPrice 15000 shows as "150" on the buy screen. The stages last 1
     * day and 7 days in milliseconds, and the 7 expected in the buy texts equals 604_800_000 /
     * 86_400_000.
     */
    private val model = hashMapOf("currency" to "DKK", "maxPrice" to 15000, "stages" to listOf(
        hashMapOf("price" to 0, "duration" to 86_400_000L), hashMapOf("price" to 1000, "duration" to 604_800_000L)))

    /**
     * True only for a resumed fragment of the given class. takeIf turns a fragment that is still
     * starting or already leaving into null, and isInstance(null) is false, so a screen
     * mid-transition does not count as showing.
     */
    private fun showing(main: MainActivity, screen: Class<*>) = screen.isInstance(main.supportFragmentManager.findFragmentById(R.id.main)?.takeIf { it.isResumed })

    /** Taps a view and waits until the screen it opens is showing. */
    private fun open(main: MainActivity, id: Int, screen: Class<*>) {
        main.findViewById<View>(id).performClick()
        // Polls on the same check the assert makes, so the assert fails only if the screen never
        // came up, and its message names the expected class.
        idle { showing(main, screen) }
        assertTrue(screen.simpleName, showing(main, screen))
    }

    @Test
    fun profileListsUmbrellasActiveFirstMarksBrokenOpensItsLinksAndOffersTheBuy() {
        db.collection("umbrellas").document("u1").set(hashMapOf("paymentModel" to model, "sold" to false))
        // A user who signed in earlier and has umbrellas starts the app.
        val uid = signIn(Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get())
        // slot1 points at the seeded umbrella and slot2 is empty. That gives the two rows checked
        // below: the first with its umbrella label visible and the empty slot with it gone.
        writeUser(uid, inventory = mapOf("slot1" to "umbrellas/u1", "slot2" to null))
        val main = startMap()
        open(main, R.id.iv_profile, ProfileFragment::class.java)

        idle { rows(main.findViewById(R.id.rv_umbrellas)).size == 2 }
        val cells = rows(main.findViewById(R.id.rv_umbrellas))
        assertEquals(listOf(View.VISIBLE, View.GONE), cells.map { it.findViewById<View>(R.id.tv_umbrella).visibility })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_mark_as_broken).visibility)

        // Marking as broken goes through a confirm dialog. Only after its button is tapped does
        // the user document get broken = true and a second dialog with the broken-alert title
        // appear, which the positive button closes.
        main.findViewById<View>(R.id.cl_mark_as_broken).performClick()
        idle { dialog() != null }
        dialog()!!.findViewById<View>(R.id.btn_dialog_text).performClick()
        idle { dialog()?.findViewById<TextView>(R.id.tv_general_dialog_title) != null }
        assertEquals(true, ref("users/$uid").get().result.get("broken"))
        assertEquals(main.getString(R.string.BROKEN_ALERT_TITLE), dialog()!!.text(R.id.tv_general_dialog_title))
        dialog()!!.findViewById<View>(R.id.btn_dialog_positive).performClick()

        // After each Back the loop waits for ProfileFragment to be resumed again, so the next
        // link's findViewById does not run while another screen is on top.
        for ((link, screen) in listOf(R.id.cl_usage to UsageFragment::class.java, R.id.cl_messages to MessagesFragment::class.java,
                R.id.cl_promotion to PromotionFragment::class.java, R.id.iv_more_menu to MoreMenuFragment::class.java)) {
            open(main, link, screen)
            main.onBackPressed()
            idle { showing(main, ProfileFragment::class.java) }
        }

        rows(main.findViewById(R.id.rv_umbrellas))[0].performClick()
        idle { showing(main, BuyUmbrellaFragment::class.java) }
        assertEquals("150", main.text(R.id.tv_buy_umbrella_price))
        assertEquals("DKK", main.text(R.id.tv_buy_umbrella_currency))
        assertEquals(main.getString(R.string.BUY_UMBRELLA_SUBTITLE_BUY, 7), main.text(R.id.tv_buy_umbrella_subtitle_two))
        assertEquals(main.getString(R.string.CLAIM_LABEL_TEXT, 7), main.text(R.id.tv_buy_info))
    }

    @Test
    fun usageShowsActiveAndHistoryTabsWithStandNamesAndTheUpdateCardButton() {
        val main = startMap()
        val history = ref("users/${signIn(main)}").collection("history")
        // Builds one history document: a pickup with a stand reference and a time hoursAgo hours
        // back (null leaves the time null), plus a transaction of 2000 hundredths whose status
        // defaults to OK.
        fun visit(status: String, stand: String, hoursAgo: Long?, transaction: String = "USER_TRANSACTION_OK") = hashMapOf(
            "status" to status, "pickup" to hashMapOf("stand" to ref("stands/$stand"), "time" to hoursAgo?.let { Date(System.currentTimeMillis() - it * 3_600_000) }),
            "transaction" to hashMapOf("amount" to 2000L, "currency" to "DKK", "status" to transaction))
        history.document("h1").set(visit("UMBRELLA_LEFT", "norreport", 1))
        history.document("h2").set(visit("UMBRELLA_RETURNED", "nyhavn", 48))
        history.document("h3").set(visit("USER_TRANSACTION_ERROR", "kongens-nytorv", 24, "USER_TRANSACTION_ERROR"))
        history.document("h4").set(visit("UMBRELLA_LEFT", "nyhavn", null)) // no pickup time yet: listed last
        history.document("h5").set(visit("UMBRELLA_LEFT", "kongens-nytorv", 0))
        open(main, R.id.iv_profile, ProfileFragment::class.java)
        open(main, R.id.cl_usage, UsageFragment::class.java)
        val usage = main.mCurrentFragment!!.view!!
        val list = usage.findViewById<RecyclerView>(R.id.rv_usage_list)

        // The active tab lists only UMBRELLA_LEFT visits, newest pickup first and the one with no
        // time last: h5 (now), h1 (1 h), h4 (none). The names are the stands' display names, not
        // the ids in the references.
        val active = listOf("Kongens Nytorv", "Nørreport", "Nyhavn")
        idle { texts(list, R.id.tv_pickup_store).size == 3 }
        assertEquals(active, texts(list, R.id.tv_pickup_store))
        assertEquals(View.GONE, usage.findViewById<View>(R.id.btn_update_card).visibility)

        // The second tab holds the finished visits, newest first: h3 (24 h), then h2 (48 h). h3's
        // failed transaction is what makes an update-card button visible there.
        usage.findViewById<TabLayout>(R.id.tabbar).getTabAt(1)!!.select()
        idle { texts(list, R.id.tv_pickup_store).size == 2 }
        assertEquals(listOf("Kongens Nytorv", "Nyhavn"), texts(list, R.id.tv_pickup_store))
        idle { usage.findViewById<View>(R.id.btn_update_card).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, usage.findViewById<View>(R.id.btn_update_card).visibility)

        // The failed row's button opens the card screen; back from it, the first tab shows the active list.
        rows(list).single { it.findViewById<View>(R.id.btn_update_card).visibility == View.VISIBLE }.findViewById<View>(R.id.btn_update_card).performClick()
        idle { showing(main, CreditCardFragment::class.java) }
        main.onBackPressed()
        idle { showing(main, UsageFragment::class.java) }
        // The usage screen's views are rebuilt after Back, so the tab bar is looked up again. It
        // comes back on the first tab with the active list, not on the tab that was selected
        // before.
        val rebuilt = main.findViewById<TabLayout>(R.id.tabbar)
        assertEquals(0, rebuilt.selectedTabPosition)
        assertEquals(active, texts(main.findViewById(R.id.rv_usage_list), R.id.tv_pickup_store))
    }

    @Test
    fun faqListsTheEnglishTitlesAndARowOpensItsAnswer() {
        val main = startMap()
        // Left before the FAQ arrives: nothing fails.
        main.findViewById<View>(R.id.iv_faq).performClick()
        // Commits the FAQ fragment at once so that Back really leaves it while its data is still
        // loading. The idle after it lets that late reply arrive with no screen to fill.
        main.supportFragmentManager.executePendingTransactions()
        main.onBackPressed()
        idle()

        open(main, R.id.iv_faq, FAQFragment::class.java)
        val list = main.findViewById<RecyclerView>(R.id.rv_faq_list)
        idle { rows(list).size == 3 }
        assertEquals(listOf("How do I borrow an umbrella?", "What does it cost?", "How do I return it?"), texts(list, R.id.tv_faqtitle))

        // The second row is "What does it cost?". Its answer is loaded into the WebView with
        // loadDataWithBaseURL, whose last data the shadow keeps for the check below.
        rows(list)[1].findViewById<View>(R.id.cl_faq_contrainer).performClick()
        idle { showing(main, SingleFAQFragment::class.java) }
        val body = shadowOf(main.findViewById<WebView>(R.id.wv_faq_body)).lastLoadDataWithBaseURL.data
        assertTrue(body, body.contains("The first 24 hours are free. After that you pay 10 DKK per day."))
    }

    @Test
    fun aDirectionsReplyToGoogleControllerFillsThePreRoutePanel() {
        val main = startMap()
        var asked = ""
        val reply = """{"routes":[{"legs":[{"distance":{"text":"1.4 km"},"duration":{"text":"17 mins"}}]}]}"""
        // Every request this client sends is answered here with the canned directions JSON and
        // status 200. Its URL is kept in asked so the query can be checked.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            asked = chain.request().url().toString()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), reply)).build()
        }.build()

        GoogleController().getDistanceAndDuration(client, LatLng(55.6836, 12.5716), LatLng(55.6798, 12.5907), main)
        idle { main.findViewById<View>(R.id.cl_pre_route_parent).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_pre_route_parent).visibility)
        // The panel's duration text comes from the first leg's duration in the reply.
        assertEquals("17 mins", main.text(R.id.tv_route_duration_pre))
        assertTrue(asked, asked.contains("origin=55.6836,12.5716&destination=55.6798,12.5907&mode=walking"))
    }
}
