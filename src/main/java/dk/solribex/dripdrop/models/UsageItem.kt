/*
 * Maps one usage record: pickup and return details, a status string, a transaction map and an
 * umbrella reference.
 */
package dk.solribex.dripdrop.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import java.util.HashMap

/**
 * returnInfo is read and written under the field "return", which is a Kotlin keyword.
 */
data class UsageItem(

        val pickup: UsagePickupItem? = null,

        @set:PropertyName("return") @get:PropertyName("return")
        var returnInfo: UsagePickupItem? = null,

        val status: String? = null,

        val transaction: HashMap<String, Any>? = null,

        val umbrella: DocumentReference? = null
)
