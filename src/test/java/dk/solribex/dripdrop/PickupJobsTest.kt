package dk.solribex.dripdrop

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.arch.lifecycle.ViewModelProviders
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.RemoteMessage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.activities.ScanBarcodeActivity
import dk.solribex.dripdrop.activities.UserViewModel
import dk.solribex.dripdrop.firestore.MyFirebaseMessagingService
import dk.solribex.dripdrop.fragments.pickupflow.PickupUmbrellaFragment
import dk.solribex.dripdrop.fragments.pickupflow.UnlockingFragment
import dk.solribex.dripdrop.fragments.pickupflow.VoilaFragment
import dk.solribex.dripdrop.fragments.signup.SignupPhoneFragment
import dk.solribex.dripdrop.fragments.signup.SignupTermsFragment
import dk.solribex.dripdrop.utility.Globals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Stand info and route, the pickup gate, scan and unlock, pushes. */
class PickupJobsTest : PickupAppTest() {

    // ---- stand info and route ---------------------------------------------------------------

    @Test
    fun markerTapShowsStandAndWalkingRouteWhichCanBeFollowedAndLeft() {
        val main = startMap()
        val map = main.mGoogleMap
        val marker = { title: String -> map.markers.single { it.title == title } }

        // Online stand: name, address, counts; walking directions drawn as a dashed preview.
        assertTrue(map.tapMarker(marker("Nyhavn")))
        assertEquals("Nyhavn", main.text(R.id.tv_location_name))
        assertEquals("Nyhavn 17", main.text(R.id.tv_location_address))
        assertEquals("9", main.text(R.id.tv_umbrellas_count))
        assertEquals("1", main.text(R.id.tv_empty_slots))
        idle { map.polylines.isNotEmpty() }
        val preview = map.polylines.single()
        assertNotNull(preview.pattern)
        assertEquals(main.userLatLng!!.latitude, preview.points.first().latitude, 1e-9)
        assertEquals(55.6798, preview.points.last().latitude, 1e-9)
        val preRoute = main.findViewById<View>(R.id.cl_pre_route_parent)
        assertEquals(View.VISIBLE, preRoute.visibility)
        assertEquals("15 mins", main.text(R.id.tv_route_duration_pre))

        // Route mode: solid line, route panel with distance and duration.
        preRoute.performClick()
        idle()
        val route = map.polylines.single()
        assertNull(route.pattern)
        assertEquals(View.GONE, preRoute.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_route_parent).visibility)
        assertEquals("1.3 km", main.text(R.id.tv_route_distance))
        assertEquals("15 mins", main.text(R.id.tv_route_duration))

        // The camera follows a new fix at zoom 17.
        moveTo(55.6815, 12.5810)
        idle { map.cameraPosition.target.latitude == 55.6815 }
        assertEquals(12.5810, map.cameraPosition.target.longitude, 1e-9)
        assertEquals(17f, map.cameraPosition.zoom)

        // Back from the background (or the scanner), the camera still follows.
        controller.pause().resume()
        idle()
        moveTo(55.6820, 12.5800)
        idle { map.cameraPosition.target.latitude == 55.6820 }
        assertEquals(55.6820, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(17f, map.cameraPosition.zoom)

        // A tap on the route panel leaves route mode.
        main.findViewById<View>(R.id.cl_route_parent).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.cl_route_parent).visibility)
        assertTrue(map.polylines.isEmpty())
        assertFalse(main.displayingRoute)

        // Offline stand: name, OFFLINE text and dashes; a map tap closes the panel.
        map.tapMarker(marker("Christianshavn"))
        assertEquals("Christianshavn", main.text(R.id.tv_location_name))
        assertEquals(main.getString(R.string.OFFLINE), main.text(R.id.tv_location_address))
        assertEquals("-", main.text(R.id.tv_umbrellas_count))
        assertEquals("-", main.text(R.id.tv_empty_slots))
        assertEquals(R.id.gl_center_moveable, menuTop(main))
        map.tapMap(LatLng(55.70, 12.55))
        assertFalse(main.isShown)
        assertNull(main.selectedStand)
        assertEquals(R.id.gl_bottom_moveable, menuTop(main))
    }

    // ---- pickup gate ------------------------------------------------------------------------

    @Test
    fun pickupGateSendsEachUserToTheirNextStep() {
        val uid = account("+4520000001", card = false, inventory = mapOf("slot1" to null))
        val main = startMap()

        // Signed out: the banner opens phone signup.
        main.findViewById<View>(R.id.cl_signin_banner).performClick()
        idle()
        assertTrue(shown(main) is SignupPhoneFragment)

        // Signed in without a card: card signup.
        signInAs(main, "+4520000001", uid)
        main.findViewById<View>(R.id.cl_center_menu_btn).performClick()
        idle()
        assertTrue(shown(main) is SignupTermsFragment)

        // The billing server stores a card: the very next tap asks for the camera, then the scanner.
        ref("users/$uid").set(hashMapOf("stripe" to hashMapOf("cardId" to "card_1", "shortCardNumber" to "**** 4242", "customerId" to "cus_1")), SetOptions.merge())
        idle()
        main.findViewById<View>(R.id.cl_center_menu_btn).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(request.requestCode, shadowOf(main).nextStartedActivityForResult.requestCode) // the permission prompt
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(main).nextStartedActivityForResult) // denied: no scanner
        grant(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScanBarcodeActivity::class.java.name, started.intent.component!!.className)
        assertEquals(Globals.BARCODE_REQUEST_CODE, started.requestCode)

        // Every slot now holds an umbrella: the very next tap shows the inventory-full dialog.
        writeUser(uid, inventory = mapOf("slot1" to "umbrellas/u1"))
        idle()
        main.findViewById<View>(R.id.cl_center_menu_btn).performClick()
        val dialog = dialog()!!
        assertEquals(main.getString(R.string.INVENTORY_FULL_TITLE), dialog.text(R.id.tv_general_dialog_title))
        dialog.findViewById<Button>(R.id.btn_dialog_positive).performClick()
        assertNull(dialog())
    }

    // ---- scan and unlock --------------------------------------------------------------------

    @Test
    fun scannedStandCodeUnlocksAnUmbrellaAndTheReleasedPushShowsVoila() {
        val uid = account("+4520000010", inventory = mapOf("slot1" to null))
        grant(Manifest.permission.CAMERA)
        val main = startMap()
        signInAs(main, "+4520000010", uid)
        val unlocking = watchUnlocking(main)

        main.findViewById<View>(R.id.cl_center_menu_btn).performClick()
        val scanIntent = shadowOf(main).nextStartedActivityForResult.intent

        // The scanner decodes the stand's QR code from a camera frame and returns it.
        val code = "https://dripdrop.example/stand/norreport"
        val scan = Robolectric.buildActivity(ScanBarcodeActivity::class.java, scanIntent).setup().get()
        scan.barcodeDetector.receiveFrame(Frame.Builder().setBitmap(qrBitmap(code)).build())
        assertTrue(scan.isFinishing)
        assertEquals(0, shadowOf(scan).resultCode)
        val data = shadowOf(scan).resultIntent
        assertEquals(code, data.getParcelableExtra<Barcode>("barcode").displayValue)

        // Back in MainActivity: unlocking screen with a joke, then the bay grid from the release API.
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).resultCode, data)
        idle { main.mCurrentFragment is PickupUmbrellaFragment && grid(main.mCurrentFragment)?.childCount ?: 0 > 0 }
        assertEquals(code, unlocking.barcode)
        assertTrue(unlocking.joke in main.jokeStrings!!)
        val grid = grid(main.mCurrentFragment)!!
        assertEquals(10, grid.adapter!!.itemCount) // 6 umbrellas + 4 empty bays
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.VISIBLE, cell(grid, "6")!!.findViewById<View>(R.id.stand_number_border).visibility)
        assertEquals(View.GONE, cell(grid, "1")!!.findViewById<View>(R.id.stand_number_border).visibility)

        // The stand reports the umbrella taken.
        push(data = mapOf("localization_key" to Globals.UMBRELLA_RELEASED))
        idle { main.mCurrentFragment is VoilaFragment }
        assertTrue(shown(main) is VoilaFragment)
    }

    // ---- push -------------------------------------------------------------------------------

    @Test
    fun pushShowsNotificationAndOneInAppDialogAtATime() {
        val main = startMap()
        push("Umbrella still out", "You took an umbrella but never left the stand.", mapOf("localization_key" to Globals.NEVER_EXITED))

        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        assertEquals("Umbrella still out", notifications[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("You took an umbrella but never left the stand.", notifications[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        idle { dialog() != null }
        val first = dialog()!!
        assertEquals("Umbrella still out", first.text(R.id.tv_general_dialog_title))
        assertEquals("You took an umbrella but never left the stand.", first.text(R.id.tv_general_dialog_message))

        // A second push while the first is open shows no second dialog.
        val shown = ShadowDialog.getShownDialogs().size
        push("Second", "Another message", mapOf("localization_key" to "other"))
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertTrue(dialog() === first)

        // The never_exited button clears the gate, so the next push shows.
        first.findViewById<Button>(R.id.btn_dialog_positive).performClick()
        assertFalse(main.isShowingPush)
        push("Third", "Shown again", mapOf("localization_key" to "other"))
        idle { dialog()?.text(R.id.tv_general_dialog_title) == "Third" }
        assertEquals("Shown again", dialog()!!.text(R.id.tv_general_dialog_message))

        // In the background the app shows no dialog, only the notification; back in front, it does.
        dialog()!!.findViewById<Button>(R.id.btn_dialog_positive).performClick()
        controller.pause()
        push("Fourth", "While away", mapOf("localization_key" to "other"))
        idle()
        assertNull(dialog())
        controller.resume()
        push("Fifth", "Back again", mapOf("localization_key" to "other"))
        idle { dialog() != null }
        assertEquals("Fifth", dialog()!!.text(R.id.tv_general_dialog_title))
    }

    // ---- helpers ------------------------------------------------------------------------

    private fun menuTop(main: MainActivity) =
        (main.findViewById<View>(R.id.cl_menu_parent).layoutParams as ConstraintLayout.LayoutParams).topToTop

    /** What the unlocking screen showed before it was left: its code and its joke. */
    private class Unlocking { var barcode: String? = null; var joke: String? = null }

    private fun watchUnlocking(main: MainActivity): Unlocking {
        val seen = Unlocking()
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
                if (f is UnlockingFragment) {
                    seen.barcode = f.barcode
                    seen.joke = f.view!!.findViewById<TextView>(R.id.tv_unlocking_body).text.toString()
                }
            }
        }, false)
        return seen
    }

    private fun qrBitmap(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val pixels = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
    }
}

/**
 * Shared by PickupJobsTest and PickupRulesTest: frames paced by the clock, accounts, sign-in as a
 * known user, the shown fragment, pushes and the bay grid.
 */
abstract class PickupAppTest : AppTest() {

    /**
     * The pickup screen runs endlessly repeating view animations; with Robolectric's default
     * (unpaused) Choreographer each frame is due at once and idling never ends. Paused, frames come
     * as the clock advances, as on a device.
     */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** An account signed up earlier: its user document (none when inventory is null); left signed out. */
    fun account(phone: String, card: Boolean = true, inventory: Map<String, String?>?): String {
        val uid = signIn(Robolectric.buildActivity(Activity::class.java).get(), phone)
        if (inventory != null) writeUser(uid, card, inventory)
        FirebaseAuth.getInstance().signOut()
        idle()
        return uid
    }

    /** Signs in on MainActivity and waits until its view model has loaded that user. */
    fun signInAs(main: MainActivity, phone: String, uid: String) {
        FirebaseAuth.getInstance().signOut()
        signIn(main, phone)
        idle { userOf(main)?.userID?.id == uid }
        assertEquals(uid, userOf(main)?.userID?.id)
    }

    fun userOf(main: MainActivity) = ViewModelProviders.of(main).get(UserViewModel::class.java).user.value

    fun shown(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.main)

    /** Delivers a push message as the messaging host does. */
    fun push(title: String? = null, body: String? = null, data: Map<String, String> = emptyMap()) {
        val notification = if (title != null || body != null) RemoteMessage.Notification(title, body) else null
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("server", data, notification))
    }

    fun grid(fragment: Fragment?): RecyclerView? =
        (fragment as? PickupUmbrellaFragment)?.view?.findViewById<RecyclerView>(R.id.rv_stand_numbers)?.takeIf { it.adapter != null }

    /** The grid cell labelled with the bay number, among those laid out. */
    fun cell(grid: RecyclerView, label: String): View? =
        (0 until grid.childCount).map { grid.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_stand_number).text.toString() == label }
}
