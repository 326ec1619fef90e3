/*
 * Builds the More menu: a card-number summary, the app version, logout, and rows that open the
 * card, refund, terms and about screens. The card number comes from the activity-scoped
 * UserViewModel's user LiveData, observed from onCreate. It is cached in cardNumber so
 * onViewCreated can put it back on a recreated view. The card row picks its target from the same
 * user's stripe map at click time.
 */
package dk.solribex.dripdrop.fragments.morefragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.auth.FirebaseAuth

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.UserViewModel
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.AboutFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.CreditCardFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.RefundFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.TermsOfServiceFragment
import dk.solribex.dripdrop.fragments.signup.SignupTermsFragment
import dk.solribex.dripdrop.models.User
import dk.solribex.dripdrop.utility.BoldTextView
import dk.solribex.dripdrop.utility.Globals
import dk.solribex.dripdrop.utility.RegularTextView

/**
 * This class is the fragment that displays in the
 * fragment_more_menu.xml layout.
 *
 */

class MoreMenuFragment : BaseFragment() {
    /**
     * Obtained through ViewModelProviders.of(requireActivity()), so any fragment of the same
     * activity that asks for UserViewModel shares this instance and its user.
     */
    private var viewModel : UserViewModel? = null
    private var cardNumber : String? = null

    //region Lifecycle Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this.requireActivity()).get(UserViewModel::class.java)
        // The fragment itself is the lifecycle owner, so the observer survives view recreation.
        // Updates arrive only while the fragment is started, which comes after onViewCreated, so
        // requireView() in setUpCreditCard has a view. Null users are ignored, leaving the last
        // number shown.
        viewModel?.user?.observe(this, Observer<User>() { user ->
            if(user != null) {
                setUpCreditCard(user.stripe)
            }
        })
    }

    /**
     * Only a stripe map holding Globals.SHORT_CARD_NUMBER changes anything; a null map or a
     * missing key keeps the previous text and cache.
     */
    private fun setUpCreditCard(stripe: HashMap<String, String>?) {
        stripe?.let {map ->
            map[Globals.SHORT_CARD_NUMBER]?.let {shortCardNumber ->
                requireView().findViewById<RegularTextView>(R.id.tv_card_number_display)
                    .setText(shortCardNumber)
                cardNumber = shortCardNumber
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the last known number, because LiveData does not deliver an unchanged user
        // again when only the view is recreated, for example on return from the back stack.
        cardNumber?.let {last4 ->
            requireView().findViewById<RegularTextView>(R.id.tv_card_number_display).setText(last4)
        }


        requireView().findViewById<RegularTextView>(R.id.tv_version).apply {
            text = getString(R.string.app_name) + " v1.2.3"
        }

        // Only signs out of FirebaseAuth; this fragment neither navigates nor clears its cached
        // card number afterwards.
        requireView().findViewById<BoldTextView>(R.id.tv_logout).setOnClickListener {
            FirebaseAuth.getInstance().signOut()
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_credit_card_change).setOnClickListener {
            // Reads the current user at click time rather than cardNumber. With a stored short
            // card number the tap opens CreditCardFragment; otherwise it opens
            // SignupTermsFragment.
            var stripeMap = viewModel?.user?.value?.stripe
            if(stripeMap != null && stripeMap[Globals.SHORT_CARD_NUMBER] != null) {
                navigateToFragment(CreditCardFragment(), true)
            }
            else {
                navigateToFragment(SignupTermsFragment(), true)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_refund_deposit).setOnClickListener {
            navigateToFragment(RefundFragment(), true)
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_tos).setOnClickListener {
            navigateToFragment(TermsOfServiceFragment(), true)
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_about).setOnClickListener {
            navigateToFragment(AboutFragment(), true)
        }
    }
}
