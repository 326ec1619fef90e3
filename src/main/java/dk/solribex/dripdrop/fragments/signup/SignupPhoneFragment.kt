/*
 * Reads the typed phone number when the send button is pressed, and either shows an error or moves
 * to the validation screen with the number.
 */
package dk.solribex.dripdrop.fragments.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.fragments.BaseFragment

/**
 * Asks for the phone number and hands it to SignupValidateFragment, which sends the code.
 */
class SignupPhoneFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.btn_send_code).setOnClickListener {
            // Trimming makes a whitespace-only entry count as empty: "  " becomes "" and shows
            // PHONE_NUMBER_MISSING.
            val phoneNumber = requireView().findViewById<EditText>(R.id.et_phone_number).text.trim().toString()
            if (phoneNumber.isEmpty()) {
                showError(getString(R.string.PHONE_NUMBER_MISSING))
            } else {
                // The number's format is not checked here; any non-empty text, such as 12345, is
                // passed on.
                navigateToFragment(SignupValidateFragment.newInstance(phoneNumber), true)
            }
        }
    }
}
