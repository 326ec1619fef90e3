/*
 * Hosts the umbrella-stand map screen. It shows live stand markers from Firestore document changes
 * and routes the user on foot to a chosen stand. Before it opens the barcode scanner, it requires
 * sign-in, a stored card, a free inventory slot and camera permission. Control starts in onCreate,
 * which wires the views and asks for the map; onMapReady then loads stands and, through initMap
 * and runMap, handles location permission and updates. A marker click selects a stand, fills the
 * info panel and requests walking directions whose result drives the pre-route and route panels.
 * Fragments swap into the main container, and a local broadcast receiver feeds push messages into
 * one reusable dialog.
 */
package dk.solribex.dripdrop.activities

import android.Manifest
import android.app.AlertDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import co.lokalise.android.sdk.core.LokaliseContextWrapper

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.constant.AvoidType
import com.akexorcist.googledirection.constant.TransportMode
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Route
import com.akexorcist.googledirection.util.DirectionConverter
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.vision.barcode.Barcode
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentChange

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.firestore.FSMap
import dk.solribex.dripdrop.fragments.map.FAQFragment
import dk.solribex.dripdrop.fragments.pickupflow.UnlockingFragment
import dk.solribex.dripdrop.fragments.profile.ProfileFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.CreditCardFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.TermsOfServiceFragment
import dk.solribex.dripdrop.fragments.signup.SignupPhoneFragment
import dk.solribex.dripdrop.fragments.signup.SignupTermsFragment
import dk.solribex.dripdrop.fragments.startup.InitialInfoFragment
import dk.solribex.dripdrop.models.PickUpLocation
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.Globals

import java.io.InputStream
import java.util.Arrays
import java.util.Locale
import java.util.Random

import kotlinx.android.synthetic.main.activity_main.*

import timber.log.Timber

/**
 * The connection callbacks and onLocationChanged have empty bodies. Live positions come only from
 * the fused-location callback built in onCreate, and map and marker taps reach this class only
 * after runMap registers it.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleMap.OnMapClickListener, LocationListener{

    /**
     * Kept current by authStateChangeListener. Null means signed out, which sends pickup and
     * profile taps to phone signup.
     */
    private var firebaseUser: FirebaseUser? = null
    var mCurrentFragment: Fragment? = null
    /**
     * Stand whose marker was last tapped. hideCustomView clears it, and findAndUpdateStand uses it
     * to refresh the open info panel.
     */
    var selectedStand: PickUpLocation? = null
    /**
     * Set only by moveToUserPosition, so walking directions start from the last position read
     * there, not from the live location callback.
     */
    var userLatLng: LatLng? = null
    var locationRequest: LocationRequest? = null
    /**
     * While true, every fused location result animates the camera to follow the user. showRoute
     * and setCameraWithCoordinationBounds set it; hideRoute clears it.
     */
    var displayingRoute = false

    private var activeUmbrellas: Int = 0
    /**
     * Guards pickUpUmbrella against launching the scanner twice; onResume clears it when the
     * activity comes back.
     */
    var disableScanButton = false
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * True while the stand info panel is raised. onMapClick and the pre-route tap both check it.
     */
    var isShown = false
    private var viewModel: UserViewModel? = null
    /**
     * True exactly while a push's dialog is open, so a second push shows no dialog; the dialog's
     * dismissal resets it. A returned-umbrella message never sets it.
     */
    var isShowingPush = false

    /**
     * Request codes that let onRequestPermissionsResult tell the location request from the camera
     * request.
     */
    private val MY_PERMISSIONS_ACCESS_FINE_LOCATION: Int = 100
    private val MY_PERMISSIONS_CAMERA: Int = 102

    val r = Random()
    val PATTERN_DASH_LENGTH_PX = 20.toFloat()
    val PATTERN_GAP_LENGTH_PX = 20.toFloat()
    var DASH: PatternItem = Dash(PATTERN_DASH_LENGTH_PX)
    var GAP: PatternItem = Gap(PATTERN_GAP_LENGTH_PX)
    /**
     * Pattern for the dashed preview route: a 20 px gap, then a 20 px dash, repeated along the
     * polyline.
     */
    var PATTERN_DASHED_ROUTE: List<PatternItem>? = Arrays.asList(GAP, DASH)
    lateinit var locationManager: LocationManager
    lateinit var stands : MutableList<PickUpLocation>
    /**
     * Mirrors the signed-in user into firebaseUser and follows their user document; signed out, it
     * stops following and clears the loaded user. The sign-in banner shows only while signed out.
     * It is added in onCreate and removed in onDestroy.
     */
    private val authStateChangeListener : FirebaseAuth.AuthStateListener = object : FirebaseAuth.AuthStateListener {
        override fun onAuthStateChanged(auth: FirebaseAuth) {
            firebaseUser = auth.currentUser
            val uid = firebaseUser?.uid
            if (uid != null) {
                viewModel?.loadUser(uid)
                hideBanner()
            } else {
                UserController.instance.removeListener()
                viewModel?.user?.value = null
                showBanner()
            }
        }
    }
    val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Filled with the eleven joke strings by randomRainyJokes during onCreate.
     */
    var jokeStrings: ArrayList<String>? = null
    /**
     * Duration and distance text of the last directions result, stored by showPreRoute so a tap on
     * the pre-route panel can pass them to showRoute.
     */
    var durationT: String = ""
    var distanceT: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        viewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)

        setContentView(R.layout.activity_main)


        // Registered before any click handler can read firebaseUser.
        mAuth.addAuthStateListener(authStateChangeListener)

        val color = ContextCompat.getColor(this, R.color.black)
        // Tints the profile and FAQ icons black through DropUtils.
        DropUtils().changeColor(iv_profile, color)
        DropUtils().changeColor(iv_faq, color)


        randomRainyJokes()


        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Assigned here, before anything calls startLocationUpdates or stopLocationUpdates,
        // because both read this lateinit value.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // A null result carries no position, so it is ignored.
                locationResult ?: return


                if (displayingRoute){

                    // Follow mode targets the latest fix at zoom 17 with a 90 degree tilt and the
                    // fix's bearing, so the map faces the direction of travel.
                    val position : CameraPosition = CameraPosition.builder()
                                .target(LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude))
                                .tilt(90.toFloat()).zoom(17.toFloat()).bearing(locationResult.lastLocation.bearing)
                                .build()

                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))
                }



            }
        }


        // Each label gets a typeface from DropUtils; the boolean picks one of its two variants.
        tv_route_duration_pre.setTypeface(DropUtils().setTypeface(false, this))
        tv_signin_banner.typeface = DropUtils().setTypeface(true, this)
        tv_stop_label.typeface = DropUtils().setTypeface(true, this)
        tv_route_distance.typeface = DropUtils().setTypeface(false, this)
        textView5.typeface = DropUtils().setTypeface(true, this)
        tv_route_duration.typeface = DropUtils().setTypeface(false, this)
        tv_location_name.typeface = DropUtils().setTypeface(true, this)
        tv_location_address.typeface = DropUtils().setTypeface(false, this)
        tv_temp1.typeface = DropUtils().setTypeface(false, this)
        tv_umbrellas_count.typeface = DropUtils().setTypeface(true, this)
        tv_empty_slots_label.typeface = DropUtils().setTypeface(false, this)
        tv_empty_slots.typeface = DropUtils().setTypeface(true, this)
        textView2.typeface = DropUtils().setTypeface(true, this)





        //cl_center_menu_btn : PARENT LISTENING ELEMENT RECALLING PICKUP FLOW
        cl_center_menu_btn.setOnClickListener { shouldNavigate() }




        //FAQ NAV BUTTON
        iv_faq.setOnClickListener { navigateToFragment(FAQFragment(), true)
            // Location updates stop while FAQ or profile covers the map. onBackPressed restarts
            // them when one of those was the current fragment.
            stopLocationUpdates()
                }

        // Signed-in users see the profile; everyone else goes to phone signup.
        iv_profile.setOnClickListener { if (firebaseUser != null){
            navigateToFragment(ProfileFragment(), true)
        } else {
            navigateToFragment(SignupPhoneFragment(), true)
        }

            stopLocationUpdates()
        }

        // The sign-in banner starts the same pickup checks as the centre button.
        cl_signin_banner.setOnClickListener { shouldNavigate()}


        // If the info panel is up, it is lowered and the camera is fitted to the route bounds
        // first. showRoute then swaps the dashed preview for a solid line, using the cached
        // distance and duration.
        cl_pre_route_parent.setOnClickListener{
            if (isShown){
                hideCustomView()
                zoomOutToDirections()
            }

            showRoute(distanceT, durationT)



        }

        // Leaves route mode. It removes the line, stops camera following, restores every marker to
        // its unselected icon and recentres on the last read user position at zoom 13 with no
        // tilt.
        cl_route_parent.setOnClickListener{
            hideRoute()
            resetMarkers()

            userLatLng?.let { toLatLng ->

                val position : CameraPosition = CameraPosition.builder()
                        .target(LatLng(toLatLng.latitude, toLatLng.longitude))
                        .tilt(0.toFloat()).zoom(13.toFloat())
                        .build()

                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))
            }

        }






        // A fresh start opens on the intro, over the map; initMap waits while it is current.
        if (savedInstanceState == null) navigateToFragment(InitialInfoFragment())

        //MAP INITIALIZATION
        map_view_activity.getMapAsync(this)
        // MapView needs its host's lifecycle calls forwarded: onCreate here, the others from the
        // activity's own onResume, onPause and onDestroy.
        map_view_activity.onCreate(savedInstanceState)


        // Hides the welcome dialog overlay.
        btn_welcome_close.setOnClickListener { closeDialog() }

    }


    /**
     * Entry point of the pickup flow. For signed-in users, validateUser decides the step: a
     * missing card opens terms signup, a full inventory shows a dialog, and success moves on to
     * the camera check and scanner. Signed-out users go to phone signup with location updates
     * stopped.
     */
    fun shouldNavigate() {

        if (firebaseUser != null){
            validateUser {state ->
                when (state) {
                    "MISSING_CREDIT_CARD" -> {
                        navigateToFragment(SignupTermsFragment(), true)
                    }
                    "INVENTORY_FULL" -> {
                        openDialog(getString(R.string.INVENTORY_FULL_TITLE), getString(R.string.INVENTORY_FULL), getString(R.string.OK), "", "", false)
                    }
                    "SUCCESS" -> {
                        checkCameraPermissions()
                    }
                    else -> {}
                }
            }
        } else {
            navigateToFragment(SignupPhoneFragment(), true)
            stopLocationUpdates()
        }


    }

    /**
     * Runs synchronously on the cached user value and checks the card before the inventory.
     * Example: a user with no card and a full inventory gets MISSING_CREDIT_CARD. If the view
     * model holds no user yet, both checks fail and the result is also MISSING_CREDIT_CARD.
     */
    fun validateUser(completion: (String) -> Unit) {
        if (!validateStripe()) {
            completion("MISSING_CREDIT_CARD")
        } else if (!validateInventory()) {
            completion("INVENTORY_FULL")
        } else {
            completion("SUCCESS")
        }
    }

    // True when the inventory has at least one slot without an umbrella
    private fun validateInventory(): Boolean {
        var hasFreeSlot = false
        firebaseUser?.let {
            viewModel?.user?.value?.inventory?.let { inventory ->
                for ((_, reference) in inventory) {
                    // The guard keeps a free slot, once found, from being overwritten by a later
                    // occupied one. An empty inventory, a missing user or a signed-out account
                    // leaves the result false.
                    if (!hasFreeSlot) {
                        hasFreeSlot = reference.umbrella == null
                    }
                }
            }
        }
        return hasFreeSlot
    }

    /**
     * True only when the signed-in user's stripe map holds a card id, a short card number and a
     * customer id. Any one missing counts as no card.
     */
    private fun validateStripe(): Boolean {
        var hasCard = false
        firebaseUser?.let {
            viewModel?.user?.value?.stripe?.let { stripe ->
                if (stripe[Globals.CARD_ID] != null && stripe[Globals.SHORT_CARD_NUMBER] != null
                        && stripe[Globals.CUSTOMER_ID] != null) {
                    hasCard = true
                }
            }
        }
        return hasCard
    }



    /**
     * Needs both fine and coarse location. If either is missing, it asks for both, and a grant
     * comes back through onRequestPermissionsResult to runMap, which calls this again. With
     * permission held, it relies on runMap having set locationRequest and locationManager, and on
     * mGoogleMap being assigned.
     */
    private fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION), MY_PERMISSIONS_ACCESS_FINE_LOCATION)
        } else {
            fusedLocationClient.requestLocationUpdates(locationRequest,locationCallback,null )

            mGoogleMap.isMyLocationEnabled = true
            // The last GPS fix, if any, is stored in the lateinit location; when there is none,
            // the field stays unset.
            if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null){
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

            }
            // Centres on the user at zoom 13 once updates are running.
            moveToUserPosition(13.toFloat())


        }
    }

    /**
     * Assigned only when the GPS provider has a last known fix, so reading it before then throws.
     */
    lateinit var location: Location

    private lateinit var locationCallback: LocationCallback


    /**
     * Asks for high-accuracy fixes about every second and accepts them as often as every half
     * second. runMap builds this before startLocationUpdates uses it.
     */
    fun createLocationRequest() {
        locationRequest = LocationRequest().apply {
            interval = 1000
            fastestInterval = 500
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }


    /**
     * With camera access the scanner opens directly; otherwise the answer arrives in
     * onRequestPermissionsResult under MY_PERMISSIONS_CAMERA.
     */
    fun checkCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                pickUpUmbrella()
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first result, for fine location, is checked. A grant runs runMap; a denial
            // leaves the map without location features.
            MY_PERMISSIONS_ACCESS_FINE_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //permission granted
                    runMap()
                }
                return
            }

            MY_PERMISSIONS_CAMERA -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED) {
                    pickUpUmbrella()

                }
            }
        }


    }


    /**
     * Launches the scanner under BARCODE_REQUEST_CODE; its answer is handled in onActivityResult.
     */
    fun pickUpUmbrella(){
        if (!disableScanButton) {

            val intent = Intent(this, ScanBarcodeActivity::class.java)
            startActivityForResult(intent, Globals.BARCODE_REQUEST_CODE)
            disableScanButton = true
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // A null map skips styling and stand loading, but initMap still runs below.
        if (googleMap != null){
            mGoogleMap = googleMap

            // Styles the map from a raw JSON resource, then starts the stand listener. The
            // listener needs mGoogleMap set, because addStand draws markers on it.
            val style = MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json)
            mGoogleMap.setMapStyle(style)
            fetchStands()
        }

        initMap()

    }


    fun initMap() {
        // Does nothing while InitialInfoFragment is current, so no permission prompt appears over
        // that screen.
        if (mCurrentFragment !is InitialInfoFragment) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {

                //permission granted
                runMap()



            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION), MY_PERMISSIONS_ACCESS_FINE_LOCATION)
            }
        }
    }


    /**
     * Order matters: locationManager and locationRequest must be set before startLocationUpdates
     * reads them. This also registers the activity for marker and map taps.
     */
    private fun runMap(){

        moveToUserPosition(13.toFloat())

        mGoogleMap.setOnMarkerClickListener(this)
        mGoogleMap.setOnMapClickListener(this)

        locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        createLocationRequest()
        startLocationUpdates()
    }




    override fun onConnected(connectionHint: Bundle?) {

    }



    override fun onLocationChanged(location: Location?) {


    }

    override fun onConnectionSuspended(cause: Int) {

    }


    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with LokaliseContextWrapper, so resources this activity reads go
        // through that wrapper.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }





    override fun onResume() {
        super.onResume()
        // Listens for local broadcasts with action my-event while resumed (onPause unregisters),
        // and re-enables the scanner launch that pickUpUmbrella disabled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("my-event"))
        disableScanButton = false
        map_view_activity.onResume()
        // onPause stopped the location updates; a displayed route needs them again to follow the user.
        if (displayingRoute) startLocationUpdates()



    }



    /**
     * Shows one push at a time. A push whose dialog opens sets isShowingPush, and later ones are
     * dropped until that dialog closes. A returned-umbrella message never sets it, so it never
     * blocks the next push. A dialog appears only when both message and title are non-empty.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent:Intent) {
            if (!isShowingPush){
                val message = intent.getStringExtra("message")
                val title = intent.getStringExtra("title")
                val type  = intent.getStringExtra("type")
                if (message != null && message != "" && title != null && title != "") {
                    val openView = mView
                    displayAlert(message, title, resources.getString(R.string.OK), "", type, false)
                    // A new mView means this push's own dialog opened.
                    isShowingPush = mView !== openView && type != Globals.RETURNED_UMBRELLA
                }


            }
        }
    }



    /**
     * When the activity is finishing, no dialog is opened; the fragment container is cleared
     * instead.
     */
    private fun displayAlert(message:String, title: String, okString: String, cancelString: String, identifier: String, displayInRed: Boolean){
        if (!isFinishing) {
            openDialog(title, message, okString, cancelString, identifier, displayInRed)
        } else {
            clearFragmentContainer()
        }


    }



    override fun onDestroy() {
        super.onDestroy()
        mAuth.removeAuthStateListener(authStateChangeListener)
        map_view_activity.onDestroy()
    }




    /**
     * Records the fragment as current, then replaces whatever is in R.id.main or, with add, stacks
     * the fragment on top. The back-stack entry is named after the fragment class.
     * commitAllowingStateLoss lets this run after state has been saved without throwing, but the
     * change can be lost if the activity is recreated.
     */
    fun navigateToFragment(fragment: Fragment, addToBackStack: Boolean = false, add: Boolean = false) {
        mCurrentFragment = fragment

        val transaction = supportFragmentManager.beginTransaction()
        if (add) {
            transaction.add(R.id.main, fragment)
        } else {
            transaction.replace(R.id.main, fragment)
        }

        if (addToBackStack) {
            transaction.addToBackStack(fragment.javaClass.name)
        }

        transaction.commitAllowingStateLoss()

    }




    /**
     * Same swap as navigateToFragment, but with arguments attached and an unnamed back-stack
     * entry. It is skipped entirely once the activity is destroyed.
     */
    fun performTransition(fragment: Fragment, bundle: Bundle) {

        if (isDestroyed) {
            //The activity has been destroyed, no point in committing the transaction.
        } else {
            val transaction = supportFragmentManager?.beginTransaction()

            mCurrentFragment = fragment
            fragment.arguments = bundle


            transaction?.replace(R.id.main, fragment)
            transaction?.addToBackStack(null)
            transaction?.commitAllowingStateLoss()
        }

    }



    fun updateRouteView(km: String, duration: String){
        // Called from the directions callback to show the pre-route panel with the leg's distance
        // and duration.
        showPreRoute(km, duration)
    }



    fun closeDialog(){
        cl_dialog.visibility = View.GONE
    }
    override fun onPause() {
        super.onPause()
        // Stops location use when the activity leaves the foreground. Updates restart through
        // runMap, onBackPressed, or onResume while a route is displayed.
        stopLocationUpdates()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        map_view_activity.onPause()

    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // mCurrentFragment still names the fragment that was opened. If it was profile or FAQ,
        // whose opening stopped location updates, the updates restart after the pop.
        if (mCurrentFragment != null && (mCurrentFragment is ProfileFragment || mCurrentFragment is FAQFragment)){
            startLocationUpdates()
        }

    }

    /**
     * Redraws the selected stand's marker with the selected pin, then animates the menu up by
     * attaching its top to gl_center_moveable.
     */
    private fun showCustomView(){
        isShown = true
        selectedStand?.let {
            it.marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(it, true)))
        }
        val constraintSet  = ConstraintSet()
        constraintSet.clone(cl_map_parent)
        constraintSet.connect(cl_menu_parent.id, ConstraintSet.TOP, gl_center_moveable.id, ConstraintSet.TOP, 0)
        TransitionManager.beginDelayedTransition(cl_map_parent)
        constraintSet.applyTo(cl_map_parent)
    }

    /**
     * Reverse of showCustomView: clears the selection, drops the menu to gl_bottom_moveable with
     * an animated transition and hides the pre-route panel.
     */
    private fun hideCustomView(){
        isShown = false
        selectedStand = null
        val constraintSet  = ConstraintSet()
        constraintSet.clone(cl_map_parent)
        constraintSet.connect(cl_menu_parent.id, ConstraintSet.TOP, gl_bottom_moveable.id, ConstraintSet.TOP, 0)
        TransitionManager.beginDelayedTransition(cl_map_parent)
        constraintSet.applyTo(cl_map_parent)
        cl_pre_route_parent.visibility = View.GONE
    }

    /**
     * Acts only when a route line exists. It removes the line from the map, hides the route panel
     * and ends camera following, but the reference in line is kept.
     */
    fun hideRoute() {

        runOnUiThread {
            line?.let {
                it.remove()
                cl_route_parent.visibility = View.GONE
                displayingRoute = false

            }
        }


    }



    /**
     * Current route polyline. It is dashed as a preview after directions arrive and solid once
     * showRoute redraws it.
     */
    var line: Polyline? = null
    /**
     * Set only by a successful directions response. zoomOutToDirections reads it, so that must not
     * run before one arrives.
     */
    lateinit var mRoute: Route
    /**
     * Points of the first leg of mRoute, used to redraw the solid line.
     */
    var mDirectionPositionList: ArrayList<LatLng>? = null

    /**
     * Stops the label animation, hides the pre-route panel and fits the camera to the route. It
     * then replaces the dashed line with a solid 5 px line through the same points, but only when
     * both the point list and an existing line are present. Either way, the route panel shows the
     * passed distance and duration.
     */
    fun showRoute(km: String, duration: String) {
        stopAnimatingRoute()
        runOnUiThread {
            cl_pre_route_parent.visibility = View.GONE
            zoomOutToDirections()
            mDirectionPositionList?.let {
                line?.let {
                    it.remove()
                    line = mGoogleMap.addPolyline(DirectionConverter.createPolyline(this, mDirectionPositionList, 5 , ContextCompat.getColor(this, R.color.primary_yellow)))

                }
            }

            cl_route_parent.visibility = View.VISIBLE
            tv_route_duration.text = duration
            tv_route_distance.text = km

        }


        displayingRoute = true
    }

    /**
     * Single reusable dialog view. Non-null means a dialog is open, and openDialog ignores new
     * requests.
     */
    var mView: View? = null
    lateinit var mGoogleMap: GoogleMap
    private var runnable: Runnable? = null
    /**
     * Created during activity construction on the main thread, so its posts run there; it drives
     * the route button text animation.
     */
    val handler = Handler()


    /**
     * Cancels the pending text toggle posted by startAnimatingRoute.
     */
    private fun stopAnimatingRoute(){
        handler.removeCallbacks(runnable)
    }

    /**
     * Alternates textView5 between ROUTE_BUTTON_TITLE and ROUTE_BUTTON_TITLE_2 every 3000 ms; each
     * run swaps the text and reposts itself. The first run is immediate, so a label showing
     * TITLE_2 switches to TITLE at once. Only the latest runnable is stored, so stopAnimatingRoute
     * must run before starting again.
     */
    fun startAnimatingRoute(){
         runnable = object : Runnable {
             override fun run() {
                 val changingText: String = textView5.text.toString()
                 val toChange: String = getString(R.string.ROUTE_BUTTON_TITLE_2)
                 if (changingText.contentEquals(toChange)) {
                     textView5.text = getString(R.string.ROUTE_BUTTON_TITLE)
                 } else {
                     textView5.text = getString(R.string.ROUTE_BUTTON_TITLE_2)
                 }
                 handler.postDelayed(this, 3000)
             }
         }

        handler.post(runnable)
        
    }



    private fun zoomOutToDirections() {
        // Camera changes on GoogleMap must happen on the main thread.
        runOnUiThread {
            setCameraWithCoordinationBounds(mRoute)
        }

    }




    /**
     * Fits the camera to the route's bounding box with 100 px padding, so the route fills the map
     * minus a 100 px margin on each side. Setting displayingRoute means the next location result
     * switches the camera to following the user.
     */
    private fun setCameraWithCoordinationBounds(route: Route) {


        val southwest = route.bound.southwestCoordination.coordination
        val northeast = route.bound.northeastCoordination.coordination
        val bounds = LatLngBounds.Builder().include(southwest).include(northeast).build()
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, 100)
        mGoogleMap.animateCamera(cu)
        displayingRoute = true
    }





    /**
     * Selects a stand. It resets every marker icon and records the stand that owns the tapped
     * marker. For an active stand, it fills the info panel, raises it and asks for walking
     * directions from userLatLng that avoid ferries and highways. With no known user position, no
     * directions are requested. Returning true consumes the tap, so the map's default marker
     * behaviour does not run.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        // Forces the pre-route and route button labels to be measured and drawn again.
        tv_route_duration_pre.invalidate()
        tv_route_duration_pre.requestLayout()
        textView5.invalidate()
        textView5.requestLayout()

        stopAnimatingRoute()
        hideRoute()

        var newMarker: Marker? = null

        marker?.let { openMarker ->
            newMarker = openMarker

                stands.forEach {
                    if (it.marker == openMarker){
                        selectedStand = it
                    }
                    it.marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(it,false)))
            }
        }

        selectedStand?.let { selectedStand ->
            if (selectedStand.isActive) {
                populateLocationInfo(selectedStand)
                showCustomView()
                newMarker?.let { openMarker ->
                    userLatLng?.let { userLatLng ->
                        GoogleDirection.withServerKey("YOUR_DIRECTIONS_SERVER_KEY")
                                .from(userLatLng)
                                .to(LatLng(openMarker.position.latitude, openMarker.position.longitude))
                                .avoid(AvoidType.FERRIES)
                                .avoid(AvoidType.HIGHWAYS)
                                .transportMode(TransportMode.WALKING)
                                .execute(object : DirectionCallback {
                                    override fun onDirectionSuccess(direction: Direction?, rawBody: String?) {
                                        if (direction != null && direction.isOK) {
                                            // Only the first route and its first leg are used. The
                                            // leg's text distance and duration feed the pre-route
                                            // panel.
                                            mRoute = direction.routeList[0]
                                            val leg = mRoute.legList[0]
                                            mDirectionPositionList = leg.directionPoint
                                            // Dashed preview line; showRoute replaces it with a solid one
                                            line?.remove()
                                            line = mGoogleMap.addPolyline(DirectionConverter.createPolyline(this@MainActivity, mDirectionPositionList, 5, ContextCompat.getColor(this@MainActivity, R.color.primary_yellow)).pattern(PATTERN_DASHED_ROUTE))
                                            updateRouteView(leg.distance.text, leg.duration.text)
                                            startAnimatingRoute()
                                        }
                                    }

                                    // A failed request changes nothing, so the panel stays without
                                    // route data.
                                    override fun onDirectionFailure(t: Throwable?) {
                                    }
                                })
                    }
                }
            }
        }



        return true
    }




    /**
     * Online stands show name, address and counts at full opacity. Offline stands keep the name
     * but show the OFFLINE string and dashes in place of counts, all at half opacity.
     */
    fun populateLocationInfo(stand: PickUpLocation) {
        if (stand.isOnline) {
            tv_location_name.text = stand.name
            tv_location_address.text = stand.address
            tv_umbrellas_count.text = stand.availableUmbrellas.toString()
            tv_empty_slots.text = stand.emptyBays.toString()
            tv_location_name.alpha = 1.toFloat()
            tv_location_address.alpha = 1.toFloat()
            tv_umbrellas_count.alpha = 1.toFloat()
            tv_empty_slots.alpha = 1.toFloat()
        } else {
            tv_location_name.text = stand.name
            tv_location_address.text = getString(R.string.OFFLINE)
            tv_umbrellas_count.text = "-"
            tv_empty_slots.text = "-"
            tv_location_name.alpha = 0.5.toFloat()
            tv_location_address.alpha = 0.5.toFloat()
            tv_umbrellas_count.alpha = 0.5.toFloat()
            tv_empty_slots.alpha = 0.5.toFloat()

        }
    }


    /**
     * Renders the pin layout into a bitmap for a marker icon. The count uses Locale.getDefault()
     * with %d, so a stand with 7 umbrellas shows 7 in local digits. Online stands get the selected
     * or normal pin by changeMarker, with the count bubble visible. Offline stands get the offline
     * pin, with the bubble and count hidden.
     */
    private fun getMarkerBitmapFromView(stand: PickUpLocation, changeMarker: Boolean): Bitmap {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customMarkerView = inflater.inflate(R.layout.view_custom_marker, null)
        val markerImageView = customMarkerView.findViewById(R.id.custom_marker_view_imageview) as ImageView
        val bubbleCover = customMarkerView.findViewById(R.id.tv_parent) as ConstraintLayout
        val pinTextView = customMarkerView.findViewById(R.id.pin_textview) as TextView
        val pinUmbrellaCount = String.format(Locale.getDefault(), "%d", stand.availableUmbrellas)

        pinTextView.text = pinUmbrellaCount

        if (stand.isOnline){
            if (changeMarker){
                markerImageView.setImageDrawable(ContextCompat.getDrawable( applicationContext, R.drawable.pin_selected))

            } else {
                markerImageView.setImageDrawable(ContextCompat.getDrawable( applicationContext, R.drawable.pin_icon))

            }

            pinTextView.visibility = View.VISIBLE
            bubbleCover.visibility = View.VISIBLE
        } else{
            pinTextView.visibility = View.GONE
            bubbleCover.visibility = View.GONE
            markerImageView.setImageDrawable(ContextCompat.getDrawable( applicationContext, R.drawable.pin_not_online))
        }



        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // The view is laid out at 125 by 125 px and drawn into a 150 by 150 px ARGB_8888 bitmap.
        // It fills the top-left corner, leaving a 25 px strip on the right and bottom.
        customMarkerView.layout(0, 0, 125, 125)
        customMarkerView.buildDrawingCache()
        val returnedBitmap = Bitmap.createBitmap(150, 150,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = customMarkerView.background
        drawable?.draw(canvas)
        customMarkerView.draw(canvas)
        return returnedBitmap

    }


    /**
     * Starts with an empty stand list, then applies each document change. Additions create
     * markers, modifications update in place and removals drop the marker. A null type is logged
     * as an error.
     */
    private fun fetchStands() {
        stands = ArrayList()
        FSMap().fetchStances { pickUpLocation, type, error ->
            when {
                type == null -> Timber.i("Error: $error")
                type == DocumentChange.Type.ADDED -> pickUpLocation?.let { addStand(it) }
                type == DocumentChange.Type.MODIFIED -> pickUpLocation?.let { findAndUpdateStand(it) }
                type == DocumentChange.Type.REMOVED -> pickUpLocation?.let { findAndRemoveStand(it) }
            }
        }

    }


    private fun addStand(pl: PickUpLocation) {
        // Stands without a location, or not active, are skipped entirely, so they get no marker
        // and no entry in stands.
        pl.location?.let {loc ->
            if (pl.isActive) {
                val marker: Marker = mGoogleMap.addMarker(MarkerOptions().position(LatLng(loc.latitude, loc.longitude)).title(pl.name).icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(pl, false))))
                pl.marker = marker
                stands.add(pl)
            }
        }

    }


    /**
     * Matches by id; a modification for an id not in stands is ignored. The matching stand copies
     * the new data and gets a redrawn unselected icon. If it is the selected stand, the info panel
     * is refreshed. Its marker is then shown or hidden by isActive.
     */
    private fun findAndUpdateStand(pickUpLocation: PickUpLocation) {
        stands.forEach {existing ->
            if (existing.id.equals(pickUpLocation.id)) {

                existing.updateSelf(pickUpLocation)

                existing.marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(existing, false)))

                selectedStand?.let {selected ->
                    if (selected.id.equals(pickUpLocation.id)){
                        populateLocationInfo(selected)
                    }
                }


                existing.marker.isVisible = existing.isActive


            }
        }
    }

    /**
     * The removal while iterating is paired with an immediate return, so iteration never resumes
     * on the changed list; only the first match is removed.
     */
    private fun findAndRemoveStand(pickUpLocation: PickUpLocation) {
        stands.forEach {existing ->
            if (pickUpLocation.id.equals(existing.id)) {
                existing.marker.remove()
                stands.remove(existing)
                return
            }
        }
    }


    /**
     * A tap on empty map closes the info panel, restores all unselected icons and stops the label
     * animation. With the panel down, it does nothing.
     */
    override fun onMapClick(point: LatLng?) {
        if (isShown){
            resetMarkers()
            hideCustomView()
            stopAnimatingRoute()
        }
    }

    private fun resetMarkers() {
        // The isInitialized check covers taps that come before fetchStands has created the list.
        if (::stands.isInitialized) {
            stands.forEach {
                it.marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(it, false)))
            }
        }
    }





    /**
     * Caches the texts for showRoute and shows the pre-route panel with the duration.
     */
    fun showPreRoute(km: String, duration: String) {
        durationT = duration
        distanceT = km
        runOnUiThread {
            cl_pre_route_parent.visibility = View.VISIBLE
            tv_route_duration_pre.text = duration
        }
    }

    /**
     * Reads the fused last location asynchronously. When one exists, it becomes userLatLng and the
     * camera animates there at the given zoom; a null location leaves both unchanged.
     */
    fun moveToUserPosition(zoomDistance: Float){
        fusedLocationClient.lastLocation
                .addOnSuccessListener(object: OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        location?.let {
                            userLatLng = LatLng(it.latitude, it.longitude)
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), zoomDistance))
                        }
                    }
                })
    }

    fun hideBanner(){

        // Hides the sign-in banner, whose tap starts the pickup checks.
        cl_signin_banner.visibility = View.GONE

    }

    fun showBanner(){
        cl_signin_banner.visibility = View.VISIBLE

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // For the scanner request, a result code of 0 with data reads the barcode parcelable and
        // opens UnlockingFragment with its display value, without adding to the back stack.
        if (requestCode == Globals.BARCODE_REQUEST_CODE){
            if (resultCode == 0){
                data?.let {
                    val barcode: Barcode = it.getParcelableExtra("barcode")
                    navigateToFragment(UnlockingFragment.newInstance(barcode.displayValue))



                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun fromStream(result: InputStream?){
        // Passes the stream to the current fragment when it is the signup terms or terms of
        // service screen; for any other fragment, the stream is dropped.
        if (mCurrentFragment is SignupTermsFragment){
            (mCurrentFragment as SignupTermsFragment).fromStream(result)
        } else if (mCurrentFragment is TermsOfServiceFragment){
            (mCurrentFragment as TermsOfServiceFragment).fromStream(result)
        }
    }

    fun clearFragmentContainer(){
        // Removes every fragment the manager holds in one transaction; back-stack entries are not
        // popped.
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.forEach {
            transaction.remove(it)
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * Builds the dialog from dialog_unlocking only when mView is null, so a call while a dialog is
     * open does nothing. displayRed switches to a red title on a white card. The identifier
     * decides what the positive button does: sign out, reopen the card screen, clear the push
     * gate, or sign out and reset the banner; any other identifier just closes the dialog.
     */
    fun openDialog(title: String, body: String, positive: String, negative: String, identifier: String, displayRed: Boolean) {


        val dialogBuilder  = AlertDialog.Builder(this)
        if (mView == null){
            mView = layoutInflater.inflate(R.layout.dialog_unlocking, null)


            mView?.let {
                it.findViewById<TextView>(R.id.tv_general_dialog_title)?.typeface = DropUtils().setTypeface(true, this)
                it.findViewById<TextView>(R.id.tv_general_dialog_message)?.typeface = DropUtils().setTypeface(false, this)
                it.findViewById<Button>(R.id.btn_dialog_positive)?.typeface = DropUtils().setTypeface(true, this)
                it.findViewById<Button>(R.id.btn_dialog_negative)?.typeface = DropUtils().setTypeface(true, this)
                it.findViewById<TextView>(R.id.tv_general_dialog_title)?.text = title
                it.findViewById<TextView>(R.id.tv_general_dialog_message)?.text = body
                it.findViewById<Button>(R.id.btn_dialog_positive)?.text = positive
                it.findViewById<Button>(R.id.btn_dialog_negative)?.text = negative
                if (displayRed){
                    it.findViewById<TextView>(R.id.tv_general_dialog_title)?.setTextColor(ContextCompat.getColor(this, R.color.primary_red))
                    it.findViewById<TextView>(R.id.tv_general_dialog_message)?.setTextColor(ContextCompat.getColor(this, R.color.primary_font_color))
                    it.findViewById<ConstraintLayout>(R.id.cl_dialog_general_parent)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
                    it.findViewById<Button>(R.id.btn_dialog_positive)?.background = ContextCompat.getDrawable(this, R.drawable.solid_round_black)
                    it.findViewById<Button>(R.id.btn_dialog_negative)?.background = ContextCompat.getDrawable(this, R.drawable.solid_round_black)

                }

                // Set after the red-style block, so the positive button always ends with the black
                // background unless the card-updated identifier overrides it next.
                it.findViewById<Button>(R.id.btn_dialog_positive)?.background = ContextCompat.getDrawable(this, R.drawable.solid_round_black)

                if (identifier.equals(Globals.DIALOG_CREDIT_CARD_UPDATED)){
                    it.findViewById<TextView>(R.id.tv_general_dialog_title)?.setTextColor(ContextCompat.getColor(this, R.color.primary_font_color))
                    it.findViewById<Button>(R.id.btn_dialog_positive)?.background = ContextCompat.getDrawable(this, R.drawable.rounded_red_solid)
                }

                dialogBuilder.setView(mView)

                val dialog = dialogBuilder.create()
                // However the dialog closes (a button, Back or a tap outside), the next openDialog
                // call can build a fresh view, and a push's dialog reopens the push gate.
                dialog.setOnDismissListener {
                    mView = null
                    isShowingPush = false
                }


                it.findViewById<Button>(R.id.btn_dialog_positive)?.setOnClickListener {

                    when {
                        identifier == Globals.DIALOG_IDENTIFIER_MORE_MENU_FRAGMENT -> {FirebaseAuth.getInstance().signOut()}
                        identifier == Globals.DIALOG_CREDIT_CARD_UPDATED -> {
                            clearFragmentContainer()
                            // Clears the container, then adds the card screen on top with a
                            // back-stack entry.
                            navigateToFragment(CreditCardFragment(), true, true)
                        }
                        identifier == Globals.NEVER_EXITED -> {
                            // Releases the push gate set by the broadcast receiver.
                            isShowingPush = false
                            clearFragmentContainer()
                        }
                        identifier == Globals.DIALOG_IDENTIFIER_LOGOUT -> {
                            FirebaseAuth.getInstance().signOut()
                            tv_signin_banner.text = resources.getString(R.string.SIGN_IN_LABEL)
                            clearFragmentContainer()


                        }
                    }
                    dialog.dismiss()
                }

                // The negative button is made visible only when a label is given; an empty string
                // keeps the layout's own visibility.
                if (negative != ""){
                    it.findViewById<Button>(R.id.btn_dialog_negative)?.visibility = View.VISIBLE

                }

                it.findViewById<Button>(R.id.btn_dialog_negative)?.setOnClickListener {
                    dialog.dismiss()
                }


                // Slides the dialog in and out with the DialogAnimation_up_down style.
                dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation_up_down
                dialog.show()

            }
        }


    }



    /**
     * Replaces jokeStrings with a new list of the eleven RAINY_JOKE strings in resource order.
     */
    fun randomRainyJokes(){
        val rainyJoke1 = resources.getString(R.string.RAINY_JOKE_1)
        val rainyJoke2 = resources.getString(R.string.RAINY_JOKE_2)
        val rainyJoke3 = resources.getString(R.string.RAINY_JOKE_3)
        val rainyJoke4 = resources.getString(R.string.RAINY_JOKE_4)
        val rainyJoke5 = resources.getString(R.string.RAINY_JOKE_5)
        val rainyJoke6 = resources.getString(R.string.RAINY_JOKE_6)
        val rainyJoke7 = resources.getString(R.string.RAINY_JOKE_7)
        val rainyJoke8 = resources.getString(R.string.RAINY_JOKE_8)
        val rainyJoke9 = resources.getString(R.string.RAINY_JOKE_9)
        val rainyJoke10 = resources.getString(R.string.RAINY_JOKE_10)
        val rainyJoke11 = resources.getString(R.string.RAINY_JOKE_11)


        jokeStrings = ArrayList()
        jokeStrings?.add(rainyJoke1)
        jokeStrings?.add(rainyJoke2)
        jokeStrings?.add(rainyJoke3)
        jokeStrings?.add(rainyJoke4)
        jokeStrings?.add(rainyJoke5)
        jokeStrings?.add(rainyJoke6)
        jokeStrings?.add(rainyJoke7)
        jokeStrings?.add(rainyJoke8)
        jokeStrings?.add(rainyJoke9)
        jokeStrings?.add(rainyJoke10)
        jokeStrings?.add(rainyJoke11)
    }
}
