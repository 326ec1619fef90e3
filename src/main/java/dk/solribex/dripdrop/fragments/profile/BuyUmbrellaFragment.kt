/*
 * Shows the purchase screen for an umbrella that the caller has already assigned to this fragment.
 * It fills in the duration, the price and currency, and text giving the number of days, taken from
 * the last payment stage. On Lollipop and later it copies shared-element transition names from the
 * caller's views onto its own views. onCreate postpones the enter transition, and onViewCreated
 * resumes it once those names are set.
 */
package dk.solribex.dripdrop.fragments.profile

import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.models.Umbrella
import dk.solribex.dripdrop.utility.DropUtils

class BuyUmbrellaFragment : BaseFragment() {

    /**
     * These lateinit fields are read in onViewCreated, so they must be assigned before the view is
     * created, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var umbrella : Umbrella
    lateinit var imageView : ImageView
    lateinit var boxParent : ConstraintLayout
    lateinit var clock : ConstraintLayout
    lateinit var duration : TextView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_buy_umbrella, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (context as MainActivity).mCurrentFragment = this

        // The Boolean passed to DropUtils picks the typeface: true for the title, price and
        // currency, false for the other texts.
        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_title).setTypeface(DropUtils().setTypeface(true,context as MainActivity))
        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_subtitle).setTypeface(DropUtils().setTypeface(false,context as MainActivity))
        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_subtitle_two).setTypeface(DropUtils().setTypeface(false,context as MainActivity))
        requireView().findViewById<TextView>(R.id.tv_duration).setTypeface(DropUtils().setTypeface(false,context as MainActivity))
        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_price).setTypeface(DropUtils().setTypeface(true,context as MainActivity))
        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_currency).setTypeface(DropUtils().setTypeface(true,context as MainActivity))
        requireView().findViewById<TextView>(R.id.tv_buy_info).setTypeface(DropUtils().setTypeface(false,context as MainActivity))

        val bundle = arguments
        // Arguments must be non-null or the !! throws; a missing "duration" key shows an empty
        // string.
        requireView().findViewById<TextView>(R.id.tv_duration).text = bundle!!.getString("duration","")

        // The last stage's duration is divided by 86,400,000, the milliseconds in a day, so
        // 259,200,000 gives 3.
        val durationDays = umbrella.paymentModel!!.stages!!.last().duration!!/ (1000 * 60 * 60 * 24)
        // maxPrice is divided by 100, so 4500 is shown as 45.
        val maxPriceDKK = umbrella.paymentModel!!.maxPrice!!/100
        val subtitle = String.format((context as MainActivity).resources.getString(R.string.BUY_UMBRELLA_SUBTITLE_BUY),durationDays)
        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_subtitle_two).text = subtitle

        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_price).text = maxPriceDKK.toString()
        requireView().findViewById<TextView>(R.id.tv_buy_umbrella_currency).text = umbrella.paymentModel!!.currency.toString()

        val text = String.format((context as MainActivity).resources.getString(R.string.CLAIM_LABEL_TEXT),durationDays)
        requireView().findViewById<TextView>(R.id.tv_buy_info).text = text

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Giving each view the same transition name as the caller's matching view lets the
            // shared-element transition pair them.
            requireView().findViewById<ImageView>(R.id.iv_umbrella).transitionName = imageView.transitionName
            requireView().findViewById<ConstraintLayout>(R.id.cl_center_menu_btn_inner).transitionName = boxParent.transitionName
            requireView().findViewById<ConstraintLayout>(R.id.cl_red_dot).transitionName = clock.transitionName
            requireView().findViewById<TextView>(R.id.tv_duration).transitionName = duration.transitionName
            startPostponedEnterTransition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits here until onViewCreated has set the matching transition
        // names.
        postponeEnterTransition()
    }


}
