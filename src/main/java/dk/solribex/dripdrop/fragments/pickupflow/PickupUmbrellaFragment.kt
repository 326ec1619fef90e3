/*
 * Runs the umbrella pickup screen: a pulsing red circle, an umbrella image that swaps to a full
 * umbrella after a delay, and a grid of numbered stands with one bay highlighted. The fragment
 * reads count and visualBay from its arguments in onCreate. onViewCreated then registers a
 * receiver for the UMBRELLA_RELEASED broadcast, starts the animations and sizes the grid. It
 * builds the adapter only after a posted layout pass, because the adapter needs the grid's
 * measured width. When the broadcast arrives, the screen moves on to VoilaFragment, and the
 * receiver is unregistered in onDestroy.
 */
package dk.solribex.dripdrop.fragments.pickupflow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.Globals
import dk.solribex.dripdrop.utility.GridSpacingItemDecoration

/**
 * These are the bundle keys shared by newInstance, which writes them, and onCreate, which reads
 * them.
 */
private const val ARG_COUNT = "COUNT"
private const val ARG_VISUAL_BAY = "VISUAL_BAY"

class PickupUmbrellaFragment : BaseFragment() {

    /**
     * Both fields keep -1 only when the fragment has no arguments bundle at all.
     */
    private var count = -1
    private var visualBay = -1
    private val spacing = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 for an absent key, so a null passed to newInstance ends up as 0
            // here, not -1.
            count = it.getInt(ARG_COUNT)
            visualBay = it.getInt(ARG_VISUAL_BAY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_pickup_umbrella, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.registerReceiver(broadcastReceiver, IntentFilter(Globals.UMBRELLA_RELEASED))

        val redBackground = getView()!!.findViewById<ConstraintLayout>(R.id.cl_red_circle)
        redBackground.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_and_out_repeat))

        val handler = Handler()
        // After 1500 ms the empty umbrella fades out and is removed from layout with GONE, while
        // the full umbrella fades in and is made visible.
        handler.postDelayed({
            // The fragment's view may already be gone when this runs
            if (getView()?.findViewById<ImageView>(R.id.iv_umbrella) != null) {
                getView()!!.findViewById<ImageView>(R.id.iv_umbrella).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out))
                getView()!!.findViewById<ImageView>(R.id.iv_umbrella_full).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in))

                getView()!!.findViewById<ImageView>(R.id.iv_umbrella_full).visibility = View.VISIBLE
                getView()!!.findViewById<ImageView>(R.id.iv_umbrella).visibility = View.GONE
            }
        }, 1500)

        // Integer division sets the column count to a quarter of the stand count. For example, 16
        // stands give 4 columns at 40% width, while 8 or 10 stands give 2 columns at 80% width.
        val spanCount = count/4
        if (spanCount != 4) {
            (getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).layoutParams as? ConstraintLayout.LayoutParams)?.matchConstraintPercentWidth = 0.8f
        } else {
            (getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).layoutParams as? ConstraintLayout.LayoutParams)?.matchConstraintPercentWidth = 0.4f
        }

        // This forces a new layout pass so the changed percent width takes effect before the grid
        // is measured.
        getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).requestLayout()

        // Posting defers this block until after layout, so the width passed to the adapter is the
        // measured width and not 0.
        getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).post {
            getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).layoutManager =
                GridLayoutManager(context, spanCount)

            getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).addItemDecoration(
                GridSpacingItemDecoration(
                    spanCount,
                    spacing,
                    true
                )
            )

            // The bay number is 1-based and is shifted here to match the adapter's 0-based
            // positions. For example, bay 3 highlights position 2, which is labelled 3.
            getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).adapter = StandNumbersAdapter.newInstance(
                context, count,
                getView()!!.findViewById<RecyclerView>(R.id.rv_stand_numbers).width,
                spanCount,
                spacing,
                visualBay-1,
                this
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.unregisterReceiver(broadcastReceiver)
    }

    /**
     * On any UMBRELLA_RELEASED broadcast the screen moves on, whatever the intent carries.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            navigateToFragment(VoilaFragment())
        }
    }

    companion object {
        /**
         * A null argument is left out of the bundle, so onCreate falls back to getInt's default of
         * 0 for it.
         */
        @JvmStatic
        fun newInstance(count: Int?, visualBay: Int?) =
            PickupUmbrellaFragment().apply {
                arguments = Bundle().apply {
                    if (count != null) {
                        putInt(ARG_COUNT, count)
                    }
                    if (visualBay != null) {
                        putInt(ARG_VISUAL_BAY, visualBay)
                    }
                }
            }
    }
}
