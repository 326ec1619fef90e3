/*
 * Maps a user document: balance, device and stripe maps, members, an inventory of umbrella
 * references keyed by string, and an umbrellaTaken flag that defaults to false.
 */
package dk.solribex.dripdrop.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import java.util.HashMap

/**
 * Stored fields with no matching property are ignored without a warning when reading.
 */
@IgnoreExtraProperties
data class User(

        @set:PropertyName("balance") @get:PropertyName("balance")
        var balance: Double? = null,

        @set:PropertyName("device") @get:PropertyName("device")
        var device: HashMap<String, Any>? = null,

        @set:PropertyName("stripe") @get:PropertyName("stripe")
        var stripe: HashMap<String, String>? = null,

        @set:PropertyName("members") @get:PropertyName("members")
        var members: HashMap<String, String>? = null,

        @set:PropertyName("inventory") @get:PropertyName("inventory")
        var inventory: HashMap<String, UmbrellaUserReference>? = null,

        @set:PropertyName("umbrellaTaken") @get:PropertyName("umbrellaTaken")
        var umbrellaTaken: Boolean? = false

) {

        /**
         * Assigned after mapping; excluded from equals, hashCode and copy, and reading it before
         * assignment throws.
         */
        lateinit var userID: DocumentReference

}
