/*
 * Maps a Firestore history entry onto properties, with the Kotlin name mReturn standing for the
 * stored field return; identity rests on a separately set id.
 */
package dk.solribex.dripdrop.models

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import java.util.HashMap

data class HistoryEntity (
    @set:PropertyName("pickup")
    @get:PropertyName("pickup")
    var pickup: UsagePickupItem? = null,

    @set:PropertyName("return")
    @get:PropertyName("return")
    var mReturn: UsagePickupItem? = null,

    @set:PropertyName("status")
    @get:PropertyName("status")
    var status: String = "",

    @set:PropertyName("transaction")
    @get:PropertyName("transaction")
    var transaction: HashMap<String, Any>? = null,

    @set:PropertyName("size")
    @get:PropertyName("size")
    var size: Int = 0,

    @set:PropertyName("umbrella")
    @get:PropertyName("umbrella")
    var umbrella: DocumentReference? = null,
) {
    /**
     * Not one of the mapped fields; it must be assigned before equals or hashCode run, or reading
     * it throws.
     */
    lateinit var id: String


    /**
     * Copies every mapped field from the given entry but keeps this entry's id.
     */
    fun updateSelf(historyEntity: HistoryEntity) {
        pickup = historyEntity.pickup
        mReturn = historyEntity.mReturn
        transaction = historyEntity.transaction
        status = historyEntity.status
        size = historyEntity.size
        umbrella = historyEntity.umbrella
    }

    /**
     * Overrides the data-class comparison: the same id means equal, whatever the other fields
     * hold.
     */
    override fun equals(other: Any?): Boolean {
        if(other !=null && other is HistoryEntity){
            return this.id == other.id
        }
        return super.equals(other)
    }

    // Equal entries share their id, so the hash is the id's as well.
    override fun hashCode(): Int = id.hashCode()
}
