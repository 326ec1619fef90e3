/*
 * Tests the first screens and the stand markers, each on AppTest's fresh host. The first test
 * checks that the splash screen asks for MainActivity, and that the intro fragment lists three
 * bullets over a map with my-location off. It then checks that the intro's button closes the
 * intro, turns my-location on and centres the camera. The second changes the stands collection
 * through Firestore and waits with idle until the markers follow: an inactive stand is hidden, a
 * new one is added and a deleted one is gone.
 */
package dk.solribex.dripdrop

import android.view.View
import com.google.firebase.firestore.GeoPoint
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.activities.SplashScreenActivity
import dk.solribex.dripdrop.fragments.startup.InitialInfoFragment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Start, the stand map, stand info and the walking route. */
class MapJobsTest : AppTest() {

    @Test
    fun startOpensIntroOverMapAndItsButtonStartsTheMap() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The splash activity is only set up; the activity it started is checked by class name and
        // never launched.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        val main = startMain()
        assertTrue(main.mCurrentFragment is InitialInfoFragment)
        val bullets = main.findViewById<RecyclerView>(R.id.rv_bullets)
        // The bullets bind after setup, so their count is awaited before their texts are read.
        idle { bullets.childCount == 3 }
        val texts = (0 until bullets.childCount).map { bullets.getChildAt(it).findViewById<TextView>(R.id.tv_bullet).text.toString() }
        assertEquals(listOf("Pay only for the time you use an umbrella", "10 DKK per started day", "Never more than 150 DKK per umbrella"), texts)
        assertFalse(main.mGoogleMap.isMyLocationEnabled)

        main.findViewById<View>(R.id.button).performClick()
        idle { main.userLatLng != null }
        assertNull(main.mCurrentFragment)
        assertTrue(main.mGoogleMap.isMyLocationEnabled)
        // 55.6836 is the fix startMain reported, so the camera centres on the user, at zoom 13.
        assertEquals(55.6836, main.mGoogleMap.cameraPosition.target.latitude, 1e-6)
        assertEquals(13f, main.mGoogleMap.cameraPosition.zoom)
    }

    @Test
    fun standMarkersFollowTheStandsCollection() {
        val main = startMap()
        val byTitle = { main.mGoogleMap.markers.associateBy { it.title } }
        assertEquals(setOf("Nørreport", "Kongens Nytorv", "Nyhavn", "Rådhuspladsen", "Christianshavn"), byTitle().keys)

        val nyhavn = ref("stands/nyhavn")
        // A merge write changes only isActive and keeps the document's other fields.
        nyhavn.set(hashMapOf("isActive" to false), com.google.firebase.firestore.SetOptions.merge())
        idle { byTitle()["Nyhavn"]?.isVisible == false }
        assertFalse(byTitle()["Nyhavn"]!!.isVisible)

        db.collection("stands").document("amager").set(hashMapOf("name" to "Amager", "isActive" to true, "isOnline" to true,
            "availableUmbrellas" to 2, "emptyBays" to 2, "location" to GeoPoint(55.66, 12.6)))
        idle { byTitle().containsKey("Amager") }

        ref("stands/norreport").delete()
        idle { !byTitle().containsKey("Nørreport") }
        // Five stands at start, plus Amager, minus Nørreport, leaves five markers.
        assertEquals(5, main.mGoogleMap.markers.size)
    }
}
