package dk.solribex.dripdrop.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName

/**
 * A stand group document; its payment model is a reference to a payment model document.
 */
data class StandGroup(
    @set:PropertyName("paymentModel")
    @get:PropertyName("paymentModel")
    var paymentModel: DocumentReference? = null
)
