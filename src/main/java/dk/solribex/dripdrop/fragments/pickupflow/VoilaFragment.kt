/*
 * Inflates the final pickup screen and gives its single button one action, clearFragmentContainer
 * from BaseFragment.
 */
package dk.solribex.dripdrop.fragments.pickupflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.fragments.BaseFragment

/**
 * Shown once the stand has released the umbrella; its button goes back to the map.
 */
class VoilaFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_voila, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view exists from onViewCreated on, so requireView does not throw at this point.
        requireView().findViewById<Button>(R.id.btn_voila).setOnClickListener {
            clearFragmentContainer()
        }
    }
}
