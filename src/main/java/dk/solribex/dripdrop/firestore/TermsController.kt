/*
 * Loads the payment model reached through the global stand group in Firestore and caches it in
 * paymentModel. getPaymentModel first reads the stand group document, then follows its
 * paymentModel reference with a second read. Only a successful second read sets the cache. Any
 * failure along the way answers completion(null) without setting anything, so a later call tries
 * both reads again.
 */
package dk.solribex.dripdrop.firestore

import com.google.firebase.firestore.FirebaseFirestore
import dk.solribex.dripdrop.models.PaymentModel
import dk.solribex.dripdrop.models.StandGroup
import dk.solribex.dripdrop.utility.Globals.Companion.STAND_GROUPS
import dk.solribex.dripdrop.utility.Globals.Companion.STAND_GROUP_GLOBAL
import dk.solribex.dripdrop.utility.Globals.Companion.STAND_GROUP_GLOBAL_DEV

class TermsController private constructor() {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Set only after a successful load. It stays null until then; once set, getPaymentModel answers
     * from it without reading again.
     */
    var paymentModel: PaymentModel? = null

    fun getPaymentModel(completion: (PaymentModel?) -> Unit) {
        if (paymentModel != null) {
            completion(paymentModel)
            return
        }

        // Builds whose application id contains "dev" read the dev stand group
        val standGroupId = if ("dk.solribex.dripdrop".contains("dev")) STAND_GROUP_GLOBAL_DEV else STAND_GROUP_GLOBAL

        db.collection(STAND_GROUPS).document(standGroupId).get().addOnCompleteListener { task->
            if (task.isSuccessful) {
                // get() on the stand group's paymentModel starts the second read. If the document,
                // its conversion or the reference is null, the elvis branch answers null at once.
                task.result?.toObject(StandGroup::class.java)?.paymentModel?.get()?.addOnCompleteListener {
                    if (it.isSuccessful) {
                        val result = it.result
                        if (result != null) {
                            // toObject may still yield null; the cache then stays empty and null
                            // is passed to completion.
                            paymentModel = result.toObject(PaymentModel::class.java)
                            completion(paymentModel)
                        } else completion(null)
                    } else completion (null)
                } ?: completion(null)
            } else completion(null)
        }


    }

    private object Holder {
        val INSTANCE = TermsController()
    }

    companion object {
        val instance: TermsController by lazy { Holder.INSTANCE }
    }
}
