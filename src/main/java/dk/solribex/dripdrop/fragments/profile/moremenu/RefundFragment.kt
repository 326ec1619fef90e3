/*
 * Shows the refund screen: after inflating the layout, onViewCreated registers the fragment as the
 * activity's current fragment, styles the refund button and fills and justifies the body text.
 * Tapping the button pops the back stack and opens a chooser for an email to the contact address,
 * with the signed-in user's phone number in the subject. Context is cast to MainActivity, so the
 * fragment must be hosted there.
 */
package dk.solribex.dripdrop.fragments.profile.moremenu

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.firebase.auth.FirebaseAuth

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.RegularTextView

class RefundFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_refund, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (context as MainActivity).mCurrentFragment = this
        /*SETUP FONTS BUTTONS*/
        requireView().findViewById<Button>(R.id.btn_refund).setTypeface(
            DropUtils().setTypeface(
                true,
                context as MainActivity
            )
        )
        /*SETUP Refund Body*/

        val sRefund = getString(R.string.REFUND_TEXT) + "\n"
        requireView().findViewById<RegularTextView>(R.id.tv_refund_body).setText(sRefund)
        /*FORCE TEXT JUSTIFICATION ON SDKs 26+*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // justificationMode exists only from API 26, so the version check keeps older devices
            // from calling it.
            requireView().findViewById<RegularTextView>(R.id.tv_refund_body).justificationMode =
                Layout.JUSTIFICATION_MODE_INTER_WORD;
        }

        /*SETUP REFUND BUTTON*/
        requireView().findViewById<Button>(R.id.btn_refund).setOnClickListener {
            fragmentManager?.popBackStack()
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            // Each part is URI-encoded so spaces survive in the mailto query; with no signed-in
            // user the null phone number is concatenated, giving the subject "Refund deposit
            // null".
            emailIntent.data = Uri.parse("mailto:" + Uri.encode(getString(R.string.CONTACT_EMAIL)) + "?subject="
                    + Uri.encode("Refund deposit " + FirebaseAuth.getInstance().currentUser?.phoneNumber)
                    + "&body=" + Uri.encode(""))
            // The chooser lets the user pick any app that handles the SENDTO intent.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        }
    }
}
