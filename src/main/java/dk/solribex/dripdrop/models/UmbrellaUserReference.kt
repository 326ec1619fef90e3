/*
 * Maps a stored entry that pairs a time with an umbrella reference, each bound to its own field
 * name.
 */
package dk.solribex.dripdrop.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import java.util.Date

data class UmbrellaUserReference(

        @get:PropertyName("time")
        @set:PropertyName("time")
        var time: java.util.Date? = null,
        @get:PropertyName("umbrella")
        @set:PropertyName("umbrella")
        var umbrella: DocumentReference? = null) {

    /**
     * True only when both fields are set; if either is missing the entry counts as inactive.
     */
    fun isActive(): Boolean {
        return time != null && umbrella != null
    }
}
