/*
 * Runs the phone-number verification step of signup. On creation it asks Firebase to verify the
 * number passed in the arguments. The shared callback either signs in at once when Firebase
 * completes verification by itself, or stores the verification ID so a typed code can be checked.
 * Both paths end in signIn, which signs in through SignInController, updates the user's device
 * properties, and on success removes the whole signup flow. The view first shows an automatic
 * sign-in state; after 7 seconds it offers a button that switches to manual code entry.
 */
package dk.solribex.dripdrop.fragments.signup

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.transition.Fade
import android.support.transition.TransitionManager
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.firestore.SignInController
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.utility.BoldTextView
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.RegularTextView
import java.util.concurrent.TimeUnit

/**
 * Bundle key that newInstance writes the phone number under and onCreate reads it back from.
 */
private const val PHONE_NUMBER = "PHONE_NUMBER"

/**
 * A simple [Fragment] subclass.
 * Use the [SignupValidateFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SignupValidateFragment : BaseFragment() {
    private var phoneNumber: String? = null
    /**
     * Set only by onCodeSent. Until it arrives, a typed six-character code is ignored, because a
     * credential cannot be built without it.
     */
    private var verificationID: String? = null
    /**
     * Starts true. The "did not log in" button sets it false, so a later successful sign-in skips
     * the automatic sign-in toast.
     */
    var autoLogin = true

    /**
     * Signs in with the credential, then updates device properties for the resulting current user.
     * A failure at either stage, or a null current user, ends in showError, which gets a message
     * when one is available. It is called both from automatic verification and from a completed
     * six-character code.
     */
    fun signIn(credential: PhoneAuthCredential) {
        SignInController.instance.signInWithPhoneAuthCredential(credential) { success, e ->

            if (success) {
                // Get auth provider
                val auth = FirebaseAuth.getInstance()
                // Get the current user
                val user = auth.currentUser
                user?.let {
                    SignInController.instance.updateUserDeviceProperties(it.uid) { success, error ->
                        if (success) {
                            if (autoLogin) {
                                Toast.makeText(
                                    context,
                                    getString(R.string.AUTOMATICALLY_SIGNED_IN),
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            // The container is cleared first, and then every back stack entry is
                            // popped, the bottom one included, so no signup screen stays
                            // reachable.
                            clearFragmentContainer()
                            fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        } else
                            error?.message?.let {
                                showError(it)
                            } ?: showError()
                    }
                } ?: showError()
            } else {
                e?.let {
                    showError(it)
                } ?: showError()
            }


        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            phoneNumber = it.getString(PHONE_NUMBER)
        }

        // Verification starts before any view exists, so callbacks can arrive before onViewCreated
        // has run.
        verifyNumber()
    }

    /**
     * Does nothing if there is no host activity or no phone number. Each call, including one from
     * the resend link, starts a fresh request with a 60-second timeout and passes no resend token.
     */
    private fun verifyNumber() {
        activity?.let {
            phoneNumber?.let { phoneNumber ->
                PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(
                        phoneNumber,
                        60,
                        TimeUnit.SECONDS,
                        it,
                        callback
                    )
            }
        }
    }

    /**
     * A property initializer, so it already exists when onCreate calls verifyNumber.
     */
    private val callback = object :
        PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        override fun onCodeSent(
            verification: String?,
            token: PhoneAuthProvider.ForceResendingToken?
        ) {
            // The ID from this callback is the one afterTextChanged pairs with the typed code.
            super.onCodeSent(verification, token)

            verificationID = verification
        }

        // Firebase verified the number without user input. A null credential is ignored.
        override fun onVerificationCompleted(credential: PhoneAuthCredential?) {

            credential?.let {
                signIn(credential)
            }
        }

        // An error is shown only when both the exception and its message are non-null; otherwise
        // the failure shows nothing.
        override fun onVerificationFailed(exception: FirebaseException?) {

            exception?.let {
                it.message?.let { message ->
                    showError(message)
                }
            }
        }
    }

    companion object {
        /**
         * Factory method to instantiate a new instance
         *
         * @return A new instance of fragment [SignupValidateFragment].
         */
        @JvmStatic
        fun newInstance(phoneNumber: String?) =
            SignupValidateFragment().apply {
                // With a null phone number the bundle stays empty, so onCreate leaves phoneNumber
                // null and verifyNumber does nothing.
                arguments = Bundle().apply {
                    phoneNumber?.let {
                        putString(PHONE_NUMBER, phoneNumber)
                    }
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signup_validate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.et_verification_id).apply {
            // Requires the fragment to be hosted in MainActivity; any other context makes this
            // cast throw.
            typeface = DropUtils().setTypeface(false, this@SignupValidateFragment.context as MainActivity)
        }
        view.findViewById<EditText>(R.id.et_verification_id).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                s?.let {
                    // Fires each time the text length becomes exactly 6. For example, typing the
                    // sixth digit of "123456" submits the trimmed code.
                    if (it.length == 6) {
                        verificationID?.let {
                            val code = view.findViewById<EditText>(R.id.et_verification_id).text.trim().toString()

                            val credential = PhoneAuthProvider.getCredential(it, code)
                            signIn(credential)
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        view.findViewById<BoldTextView>(R.id.tv_validate_resend).setOnClickListener {
            verifyNumber()
        }



        context?.let {
            // Tints the progress spinner with the primary red colour using MULTIPLY blending.
            view.findViewById<ProgressBar>(R.id.pb_signin).indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(
                    it,
                    R.color.primary_red
                ), PorterDuff.Mode.MULTIPLY
            )
        }


        // Show the did not log in mode
        Handler().postDelayed({
            // The 7000 ms delay can outlive the fragment. This check skips view changes once the
            // fragment is no longer added.
            if (isAdded) {
                TransitionManager.beginDelayedTransition(view.findViewById<ConstraintLayout>(R.id.frameLayout2), Fade())
                view.findViewById<ConstraintLayout>(R.id.did_not_login_group).visibility = View.VISIBLE

                view.findViewById<ProgressBar>(R.id.pb_signin).visibility = View.GONE

                view.findViewById<RegularTextView>(R.id.tv_signin_automatically).visibility =
                    View.GONE


            }
        }, 7000)

        // Switches from the waiting state to manual code entry and turns off the automatic sign-in
        // toast.
        view.findViewById<Button>(R.id.btn_did_not_login).setOnClickListener {
            autoLogin = false

            TransitionManager.beginDelayedTransition(view.findViewById<ConstraintLayout>(R.id.frameLayout2), Fade())
            view.findViewById<ConstraintLayout>(R.id.did_not_login_group).visibility = View.GONE

            view.findViewById<Group>(R.id.validationgroup).visibility = View.VISIBLE
            // Edit copy
            view.findViewById<BoldTextView>(R.id.tv_validate_title).text = "Validate"
            // Pop the keyboard

            activity?.let { activity ->

                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Forces the soft keyboard open. Focus is requested in a posted runnable so it
                // runs after the now-visible field has been laid out.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                view.findViewById<EditText>(R.id.et_verification_id).post {
                    view.findViewById<EditText>(R.id.et_verification_id).requestFocus()

                }
            }
        }
    }
}
