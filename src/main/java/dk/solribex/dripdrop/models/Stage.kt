package dk.solribex.dripdrop.models

import com.google.firebase.firestore.PropertyName

/**
 * One stage of a payment model: the price in minor units and how long the stage lasts in ms.
 */
data class Stage(
    @set:PropertyName("price")
    @get:PropertyName("price")
    var price: Int? = null,

    @set:PropertyName("duration")
    @get:PropertyName("duration")
    var duration: Long? = null
)
