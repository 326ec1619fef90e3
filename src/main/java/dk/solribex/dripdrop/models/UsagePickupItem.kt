/*
 * Maps one pickup or return event, with the stand reference stored as "stand".
 */
package dk.solribex.dripdrop.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import java.util.Date

data class UsagePickupItem(

        @set:PropertyName("stand") @get:PropertyName("stand")
        var pickup: DocumentReference? = null,

        @set:PropertyName("time") @get:PropertyName("time")
        var time: Date? = Date()

) {

        /**
         * Declared outside the constructor, so it is excluded from equals, hashCode and copy;
         * starts null.
         */
        var pickUpLocation: PickUpLocation? = null

}
