package dk.solribex.dripdrop.fragments.pickupflow

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.firestore.FSMap
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.Globals
import java.util.Random

/**
 * Bundle key shared by newInstance and onCreate; both must use the same value or the barcode is
 * lost.
 */
private const val BARCODE = "BARCODE"

/**
 * The unlocking fragment shows a loading screen with a random joke to entertain the user
 * while an available umbrella is requested from the scanned umbrella station.
 * If an umbrella is found the user is sent to a new fragment (PickupUmbrellaFragment)
 */
class UnlockingFragment : BaseFragment() {
    var barcode: String? = null
    private var runnable: Runnable? = null
    val r: Random = Random()
    val handler: Handler = Handler()


    /**
     * Find the barcode as a variable in the argument.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // barcode stays null when no arguments were set or newInstance got a null barcode, and
            // then the station id passed to unlockUmbrella is null too.
            barcode = it.getString(BARCODE)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_unlocking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (context as MainActivity).mCurrentFragment = this


        // The title gets the true variant of the typeface and the body gets the false one.
        requireView().findViewById<TextView>(R.id.tv_unlocking_title).typeface = DropUtils().setTypeface(true, (context as MainActivity))
        requireView().findViewById<TextView>(R.id.tv_unlocking_body).typeface = DropUtils().setTypeface(false, (context as MainActivity))



        // After 1500 ms the closed lock icon fades out and the full lock icon fades in.
        Handler().postDelayed({ // This method will be executed once the timer is over

            // The delayed swap can fire after the view is destroyed, so the view is looked up
            // through the nullable view property first; requireView() would throw once the
            // fragment has no view.
            if (this@UnlockingFragment.view?.findViewById<ImageView>(R.id.iv_lock_icon) != null) {
                requireView().findViewById<ImageView>(R.id.iv_lock_icon).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out))
                requireView().findViewById<ImageView>(R.id.iv_lock_icon_full).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in))
                requireView().findViewById<ImageView>(R.id.iv_lock_icon_full).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_lock_icon).visibility = View.GONE
            }
        }, 1500)

        // Find the last part on the qr code string. This string is the stationID
        val splitQrString = barcode?.split("/")

        // Get umbrella station id from str.
        val stationID = splitQrString?.get(splitQrString.lastIndex)

        // Start query to Firestore to get an available umbrella.
        FSMap().unlockUmbrella(stationID) { status, size, visualBay ->

            // Check if the user still is in this fragement before preforming an transaction
            if (isAdded && context != null && context is MainActivity) {


                // Every failure status clears the fragment container before the dialog opens, so
                // the user is not left on the loading screen behind it.
                if (status == Globals.NO_AVAILABLE_UMB) {
                    clearFragmentContainer()
                    (context as MainActivity)
                            .openDialog((context as MainActivity).resources.getString(R.string.NO_AVAILABLE_UMBRELLAS_TITLE),
                                    (context as MainActivity).resources.getString(R.string.NO_AVAILABLE_UMBRELLAS),
                                    (context as MainActivity).resources.getString(R.string.CLOSE),
                                    "",
                                    "",
                                    true)

                } else if (status == Globals.INVENTORY_FULL) {
                    clearFragmentContainer()
                    (context as MainActivity)
                            .openDialog((context as MainActivity).resources.getString(R.string.INVENTORY_FULL_TITLE),
                                    (context as MainActivity).resources.getString(R.string.INVENTORY_FULL),
                                    (context as MainActivity).resources.getString(R.string.CLOSE),
                                    "",
                                    "",
                                    true)

                } else if (status == Globals.LOW_BALANCE) {
                    // Only this dialog passes a tag, DIALOG_CREDIT_CARD_UPDATED, and uses the
                    // change-card title as its button text instead of CLOSE.
                    clearFragmentContainer()
                    (context as MainActivity)
                            .openDialog((context as MainActivity).resources.getString(R.string.LOW_BALANCE_TITLE),
                                    (context as MainActivity).resources.getString(R.string.LOW_BALANCE),
                                    (context as MainActivity).resources.getString(R.string.CHANGE_CREDITCARD_TITLE),
                                    "",
                                    Globals.DIALOG_CREDIT_CARD_UPDATED,
                                    true)

                } else if (status == Globals.TIMEOUT) {
                    clearFragmentContainer()
                    (context as MainActivity)
                            .openDialog((context as MainActivity).resources.getString(R.string.TIMEOUT),
                                    (context as MainActivity).resources.getString(R.string.GLOBAL_ERROR_MESSAGE),
                                    (context as MainActivity).resources.getString(R.string.CLOSE),
                                    "",
                                    "",
                                    true)

                } else if (size != null && visualBay != null) {
                    // Open the pickup fragment.
                    (context as MainActivity).navigateToFragment(PickupUmbrellaFragment.newInstance(size, visualBay))

                } else {
                    // This branch covers any status the earlier checks did not match, and also a
                    // success that came back without a size or a bay.
                    clearFragmentContainer()
                    (context as MainActivity)
                            .openDialog("Error",
                                    (context as MainActivity).resources.getString(R.string.GLOBAL_ERROR_MESSAGE),
                                    (context as MainActivity).resources.getString(R.string.CLOSE),
                                    "",
                                    "",
                                    true)
                }
            }
        }

        // Set a new random joke in the view, so that the user will not get bored.
        setRandomString()
    }

    /* Start a new runnable, which sets a new ramdom joke. A new joke is set ever 7 seconds
     */
    fun setRandomString() {
        runnable = object : Runnable {
            override fun run() {
                // nextInt needs a positive bound, so jokeStrings must hold at least one entry; an
                // empty list throws here, and a null list throws on the !! assertion.
                val randomNumber = r.nextInt((context as MainActivity).jokeStrings!!.size)
                if (requireView().findViewById<TextView>(R.id.tv_unlocking_body) != null) {
                    requireView().findViewById<TextView>(R.id.tv_unlocking_body).text = (context as MainActivity).jokeStrings!![randomNumber]
                    // The runnable re-posts itself only after it has set a joke, so the rotation
                    // keeps going until onPause removes it.
                    handler.postDelayed(this, 7000)
                }
            }
        }
        // The first joke is posted at once rather than after 7 seconds, so the body text is
        // replaced as soon as the view is ready.
        handler.post(runnable)
    }

    override fun onPause() {
        super.onPause()
        // Removing the callback stops the joke loop from calling requireView() and reading context
        // after the fragment is paused or detached.
        handler.removeCallbacks(runnable)
    }


    companion object {
        /**
         * @param barcode Current barcode scanned.
         * @return A new instance of fragment UnlockingFragment.
         */
        @JvmStatic
        fun newInstance(barcode: String?) =
                UnlockingFragment().apply {
                    arguments = Bundle().apply {
                        // The key is only written for a non-null barcode, so getString in onCreate
                        // returns null when it is absent.
                        barcode?.let { putString(BARCODE, it) }
                    }
                }
    }
}
