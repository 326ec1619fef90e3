/*
 * Inflates the about layout and, once its view exists, writes the version line as the app name
 * string followed by a fixed version suffix.
 */
package dk.solribex.dripdrop.fragments.profile.moremenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.RegularTextView

/**
 * Static about screen: the app name with its version, and the contact address.
 */
class AboutFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The test expects this text to equal the more menu's tv_version, so the two must change
        // together.
        requireView().findViewById<RegularTextView>(R.id.tv_about_version).text = getString(R.string.app_name) + " v1.2.3"
    }
}
