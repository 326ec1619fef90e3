/*
 * Startup screen that loops a bundled background video behind a list of term bullets and a single
 * button. onViewCreated starts the video and wires the button to hand control to MainActivity's
 * map. It also asks TermsController for the payment model, whose callback fills the bullets
 * through setProperTexts. onResume and onPause restart and stop the video as the fragment comes
 * and goes.
 */
package dk.solribex.dripdrop.fragments.startup

import android.content.ContentResolver
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.VideoView
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.firestore.TermsController
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.models.Bullet
import dk.solribex.dripdrop.models.PaymentModel
import dk.solribex.dripdrop.utility.DropUtils

class InitialInfoFragment : BaseFragment() {
    /**
     * Set to false on the first tap and never reset here, so the tap's work runs once per fragment
     * instance.
     */
    private var buttonEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_initial_info, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { context ->
            val uri = "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.final_background_resized}"
            requireView().findViewById<VideoView>(R.id.VideoView).setVideoPath(uri)

            // Looping is set in the prepared callback because that is where the MediaPlayer is
            // handed over.
            requireView().findViewById<VideoView>(R.id.VideoView).setOnPreparedListener { mp ->
                mp.isLooping = true
            }

            requireView().findViewById<VideoView>(R.id.VideoView).start()

            requireView().findViewById<Button>(R.id.button).typeface = DropUtils().setTypeface(true, context)

        }

        requireView().findViewById<Button>(R.id.button).setOnClickListener {
            // buttonEnabled guards both the clear and initMap, so a second tap does nothing.
            if (buttonEnabled) {
                clearFragmentContainer()
                buttonEnabled = false

                context?.let {
                    // If the host is not MainActivity, the tap only clears the container and
                    // disables the button.
                    if (it is MainActivity) {

                        it.mCurrentFragment = null

                        it.initMap()

                    }
                }
            }
        }

        // setProperTexts checks isAdded before touching the view, so this callback is not assumed
        // to run while the view still exists.
        TermsController.instance.getPaymentModel { paymentModel ->

            setProperTexts(paymentModel)

        }
    }

    /**
     * A null model shows nothing. With no context the checkmark is null, so no bullet is built,
     * and an empty list is still attached if the fragment is added.
     */
    fun setProperTexts(paymentModel: PaymentModel?) {
        paymentModel?.let { model ->

            val checkMarkDrawable =
                context?.let { context ->
                    ContextCompat.getDrawable(context, R.drawable.checkmark_white)
                }

            val bullet1Bullet = checkMarkDrawable?.let {

                val strBullet1 = resources.getString(R.string.TERMS_BULLET_1)

                Bullet(strBullet1, checkMarkDrawable)

            }

            val bullet2Bullet = checkMarkDrawable?.let {

                val strBullet2 = resources.getString(R.string.TERMS_BULLET_2)

                // Uses the price of the stage at index 1, divided by 100, together with the
                // currency. For example, a price of 2500 fills the placeholder as 25.
                val bullet2String =
                    String.format(
                        strBullet2, model.stages?.get(1)?.price?.div(100), model.currency
                    )

                Bullet(bullet2String, checkMarkDrawable)

            }

            val bullet3Bullet = checkMarkDrawable?.let {

                val strBullet3 = resources.getString(R.string.TERMS_BULLET_3)

                val bullet3String =
                    String.format(strBullet3, model.maxPrice?.div(100), model.currency)

                Bullet(bullet3String, checkMarkDrawable)

            }

            val dataList = arrayListOf<Bullet>()

            bullet1Bullet?.let {
                dataList.add(it)
            }

            bullet2Bullet?.let {
                dataList.add(it)
            }

            bullet3Bullet?.let {
                dataList.add(it)
            }

            // requireView throws when the fragment has no view, so the bullets are built but not
            // shown once the fragment is no longer added.
            if (!isAdded) return

            val mAdapter = BulletAdapter.newInstance(context, dataList)

            requireView().findViewById<RecyclerView>(R.id.rv_bullets).layoutManager =
                LinearLayoutManager(context)

            requireView().findViewById<RecyclerView>(R.id.rv_bullets).adapter = mAdapter

        }


    }

    override fun onResume() {
        super.onResume()
        // Starts the video again on return if it is not already playing.
        if (requireView().findViewById<VideoView>(R.id.VideoView) != null && !requireView().findViewById<VideoView>(
                R.id.VideoView
            ).isPlaying
        ) requireView().findViewById<VideoView>(R.id.VideoView).start()
    }

    override fun onPause() {
        super.onPause()
        // stopPlayback stops the video and releases its player, paired with the start in onResume.
        requireView().findViewById<VideoView>(R.id.VideoView).stopPlayback()
    }
}
