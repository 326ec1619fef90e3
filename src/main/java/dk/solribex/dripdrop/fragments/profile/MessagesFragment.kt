/*
 * Inflates the messages layout and does nothing more.
 */
package dk.solribex.dripdrop.fragments.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.fragments.BaseFragment

/**
 * Opened from the profile; shows its title.
 */
class MessagesFragment : BaseFragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }
}
