/*
 * Sends card and deposit requests to Firebase callable functions, and reads the signed-in user's
 * balance from their Firestore document, with each method answering through a callback. addCard
 * and payDeposit build a small parameter map, call the named function, and reduce the task outcome
 * to success or an error message. checkBalance instead reads the user's document and converts it
 * to User. Callers reach the shared object through instance, which lazily returns the one held by
 * Holder.
 */
package dk.solribex.dripdrop.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.FirebaseFunctions
import dk.solribex.dripdrop.models.User
import dk.solribex.dripdrop.utility.Globals.Companion.ADD_CARD_REQUEST
import dk.solribex.dripdrop.utility.Globals.Companion.BALANCE_TYPE
import dk.solribex.dripdrop.utility.Globals.Companion.CARD_TOKEN
import dk.solribex.dripdrop.utility.Globals.Companion.PAYMENT_REQUEST_DEPOSIT
import dk.solribex.dripdrop.utility.Globals.Companion.PAY_DEPOSIT_CALL
import dk.solribex.dripdrop.utility.Globals.Companion.USERS
import dk.solribex.dripdrop.utility.Globals.Companion.USER_ID

class StripeController private constructor() {
    private val firebaseFunctions: FirebaseFunctions = FirebaseFunctions.getInstance()
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun addCard(token: String, completion: (Boolean, String?) -> Unit) {
        val postmap = HashMap<String, Any>()
        postmap[CARD_TOKEN] = token
        // Only the task's success is used and any data the function returns is ignored. On failure
        // the message may be null.
        firebaseFunctions.getHttpsCallable(ADD_CARD_REQUEST).call(postmap).continueWith {task ->
            when {
                task.isSuccessful -> completion(true, null)
                else -> completion(false, task.exception?.message)
            }
        }
    }

    fun payDeposit(userId: String, completion: (Boolean, String?) -> Unit) {
        val postmap = HashMap<String, Any>()
        postmap[USER_ID] = userId
        // The balance type is always the deposit constant, so the function receives the user id
        // and this fixed type.
        postmap[BALANCE_TYPE] = PAYMENT_REQUEST_DEPOSIT

        firebaseFunctions.getHttpsCallable(PAY_DEPOSIT_CALL).call(postmap).continueWith {task ->
            when {
                task.isSuccessful -> completion(true, null)
                else -> completion(false, task.exception?.message)
            }
        }
    }

    fun checkBalance(currentUser: FirebaseUser?, completion: (Double?, String?) -> Unit) {
        // When currentUser is null nothing is read, and completion is never called.
        if (currentUser != null) {
            db.collection(USERS).document(currentUser.uid).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // A missing document, a failed conversion or a null balance all give
                        // completion(null, null). A failed read differs by passing the exception's
                        // message.
                        task.result?.toObject(User::class.java)?.balance?.let {
                            completion(it, null)
                        } ?: completion(null, null)
                    } else   completion(null, task.exception?.message)
                }
        }
    }

    private object Holder {
        val INSTANCE = StripeController()
    }

    companion object {
        val instance: StripeController by lazy { Holder.INSTANCE }
    }
}
