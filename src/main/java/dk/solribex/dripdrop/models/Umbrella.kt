/*
 * Firestore record of one umbrella; every field is nullable with a default, so a no-argument
 * constructor exists for mapping.
 */
package dk.solribex.dripdrop.models

import com.google.firebase.firestore.DocumentReference
import java.util.Date

data class Umbrella (

        /**
         * Owner
         **/
        var owner : DocumentReference? = null,

        /**
         * PaymentModel
         **/
        var paymentModel : PaymentModel? = null,

        /**
         * Sold
         **/
        var sold : Boolean? = null,

        /**
         * Timestamp
         **/
        var ts: Date? = null

) {
        /**
         * Assigned after construction; excluded from equals, hashCode and copy, and reading it
         * before assignment throws.
         */
        lateinit var umbrellasRef : DocumentReference
}
