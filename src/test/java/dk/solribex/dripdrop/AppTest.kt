package dk.solribex.dripdrop

import StartApp
import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.firestore.TermsController
import dk.solribex.dripdrop.fragments.usage.UsageController
import dk.solribex.dripdrop.utility.AppContent
import host.LoopbackServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/**
 * Runs each test on a fresh host: the data file in the Firestore stand-in, the loopback server,
 * nobody signed in, billing unpaid and the app's shared caches empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: LoopbackServer
    /** Drives the lifecycle of the MainActivity that startMain opened. */
    lateinit var controller: ActivityController<MainActivity>
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    @Before
    fun startHost() {
        FirebaseFirestore.reset()
        FirebaseAuth.getInstance().signOut()
        FirebaseFunctions.paid = false
        AppContent.getInstance().setmDefaultArray(null)
        AppContent.getInstance().setmLocalizedArray(null)
        TermsController.instance.paymentModel = null
        UsageController.instance.removeListener()
        server = StartApp.startHost()
    }

    @After
    fun stopHost() {
        server.stop()
    }

    fun idle(done: () -> Boolean = { false }) = StartApp.idle(done)

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** MainActivity as the launcher opens it, with the user at Nørreport when location is granted. */
    fun startMain(location: Boolean = true): MainActivity {
        if (location) {
            grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            moveTo(55.6836, 12.5716)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        idle { main.mGoogleMap.markers.size == 5 }
        return main
    }

    /** A GPS fix at the given place, as the device reports it. */
    fun moveTo(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** The rows of a RecyclerView after a layout pass. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun texts(rv: RecyclerView, id: Int) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }

    /** MainActivity with the intro closed and the map running. */
    fun startMap(): MainActivity {
        val main = startMain()
        main.findViewById<View>(R.id.button).performClick()
        idle { main.userLatLng != null }
        return main
    }

    /** Signs in through the sign-in stand-in with the code it logs, as a user would type it. */
    fun signIn(activity: Activity, phone: String = "+4511223344"): String {
        var verificationId: String? = null
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, activity, object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onCodeSent(id: String?, token: PhoneAuthProvider.ForceResendingToken?) { verificationId = id }
            override fun onVerificationCompleted(credential: PhoneAuthCredential?) {}
            override fun onVerificationFailed(e: FirebaseException?) {}
        })
        idle { verificationId != null }
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId!!, sentCode()))
        idle { FirebaseAuth.getInstance().currentUser != null }
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    fun sentCode(): String = ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG).last().msg.takeLast(6)

    /** A user document with a card and the given inventory entries (name to umbrella path or null). */
    fun writeUser(uid: String, card: Boolean = true, inventory: Map<String, String?> = mapOf("slot1" to null)) {
        val stripe = if (card) mapOf("cardId" to "card_1", "shortCardNumber" to "**** 4242", "customerId" to "cus_1") else null
        val slots = inventory.mapValues { (_, umbrella) ->
            if (umbrella == null) hashMapOf<String, Any?>("time" to null, "umbrella" to null)
            else hashMapOf<String, Any?>("time" to java.util.Date(System.currentTimeMillis() - 3_600_000), "umbrella" to ref(umbrella))
        }
        db.collection("users").document(uid).set(hashMapOf("stripe" to stripe, "inventory" to slots, "balance" to 50.0))
    }

    /** A reference from a "collection/document" path. */
    fun ref(path: String) = path.split("/").let { db.collection(it[0]).document(it[1]) }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
}
