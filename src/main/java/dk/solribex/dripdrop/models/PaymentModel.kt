/*
 * Maps a Firestore payment document's currency, max price, stage list and title by their stored
 * names; every property is nullable with a null default, so a missing field stays null.
 */
package dk.solribex.dripdrop.models

import com.google.firebase.firestore.PropertyName
import java.util.ArrayList

data class PaymentModel(
    @set:PropertyName("currency")
    @get:PropertyName("currency")
    var currency: String? = null,

    @set:PropertyName("maxPrice")
    @get:PropertyName("maxPrice")
    var maxPrice: Int? = null,

    @set:PropertyName("stages")
    @get:PropertyName("stages")
    var stages: ArrayList<Stage>? = null,

    @set:PropertyName("title")
    @get:PropertyName("title")
    var title: String? = null
)
