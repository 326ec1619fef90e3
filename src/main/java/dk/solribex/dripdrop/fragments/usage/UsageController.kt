/*
 * Streams the signed-in user's umbrella history from Firestore to caller callbacks through one
 * shared instance. One snapshot listener watches history entries whose status equals
 * UMBRELLA_LEFT; another watches all history ordered by pickup time, newest first, and skips
 * entries still left out. Added and modified entries go through fetchInfo, which reads the pickup
 * stand and then the return stand before calling back; removed entries are reported at once. Each
 * listener field holds at most one registration until removeListener clears both. If no user is
 * signed in, neither fetch method registers anything and its callback never fires.
 */
package dk.solribex.dripdrop.fragments.usage

import android.os.AsyncTask

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import dk.solribex.dripdrop.models.HistoryEntity
import dk.solribex.dripdrop.models.PickUpLocation
import dk.solribex.dripdrop.utility.Globals

import timber.log.Timber

import java.util.HashMap

/**
 * The private constructor means the only instance is the one built by Holder and reached through
 * instance.
 */
class UsageController private constructor() {
    companion object {
        /**
         * The default lazy delegate is synchronized, so concurrent first reads still get the same
         * Holder instance.
         */
        val instance: UsageController by lazy { Holder.INSTANCE }
    }

    private object Holder { val INSTANCE = UsageController() }

    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * A non-null value means fetchHistory already has a live listener; later calls register
     * nothing and their completion is never invoked, so only the first caller's completion
     * receives events.
     */
    private var historyListener: ListenerRegistration? = null
    private var activeListener: ListenerRegistration? = null

    /**
     * The completion can fire many times: once per document change, plus an all-null call for each
     * empty snapshot, with the error string set only when the listener itself fails.
     */
    fun fetchActiveUmbrellas(completion: (HistoryEntity?, DocumentChange.Type?, String?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // The query is built and the listener registered on the AsyncTask thread pool rather
            // than the calling thread.
            AsyncTask.execute {
                val historyCollection = db.collection(Globals.USERS).document(user.uid)
                    .collection(Globals.USER_HISTORY).whereEqualTo("status", Globals.UMBRELLA_LEFT)

                // Guards against a second registration; a call made while activeListener is set is
                // a no-op.
                if (activeListener == null) {
                    activeListener = historyCollection.addSnapshotListener(object :
                        EventListener<QuerySnapshot> {
                        override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                            // An error comes with no snapshot, so it is reported alone.
                            if (e != null) {
                                completion(null, null, e.localizedMessage)
                                return
                            }

                            if (snapshot != null) {
                                // The empty case does not stop the loop. When the last active
                                // entry is removed, the snapshot is empty but documentChanges
                                // still holds that removal, so the caller gets (null, null, null)
                                // and then (entity, REMOVED, null).
                                if (snapshot.isEmpty) {
                                    completion(null, null, null)
                                }

                                for (change in snapshot.documentChanges) {
                                    Timber.i("Test entity: ${change.document.toObject(HistoryEntity::class.java).status}")
                                    when (change.type) {
                                        DocumentChange.Type.ADDED -> {
                                            fetchInfo(change, DocumentChange.Type.ADDED, completion)
                                        }

                                        DocumentChange.Type.MODIFIED -> {
                                            fetchInfo(change, DocumentChange.Type.MODIFIED, completion)
                                        }

                                        // A removal skips the stand lookups and reports only the
                                        // document's own fields.
                                        DocumentChange.Type.REMOVED -> {
                                            val entity = change.document.toObject(HistoryEntity::class.java)
                                            // The document id is copied onto the entity so a
                                            // removal can be matched to the entity reported
                                            // earlier for the same document.
                                            entity.id = change.document.id
                                            completion(entity, DocumentChange.Type.REMOVED, null)
                                        }
                                    }
                                }
                            } else {
                                // A null snapshot with no error still produces an all-null
                                // callback.
                                completion(null, null, null)
                            }
                        }
                    })
                }
            }
        }
    }

    fun fetchHistory(completion: (HistoryEntity?, DocumentChange.Type?, String?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            AsyncTask.execute {
                // Descending order on pickup.time makes the first snapshot's ADDED changes arrive
                // newest pickup first.
                val historyCollection = db.collection(Globals.USERS).document(user.uid).collection(Globals.USER_HISTORY)
                    .orderBy("pickup.time", Query.Direction.DESCENDING)

                if (historyListener == null) {
                    historyListener = historyCollection.addSnapshotListener(object : EventListener<QuerySnapshot> {
                            override fun onEvent(
                                snapshot: QuerySnapshot?,
                                e: FirebaseFirestoreException?
                            ) {
                                if (e != null) {
                                    completion(null, null, e.localizedMessage)
                                    return
                                }

                                if (snapshot != null) {
                                    if (snapshot.isEmpty) {
                                        completion(null, null, null)
                                    }

                                    for (change in snapshot.documentChanges) {
                                        val data = change.document.data
                                        Timber.i("Test historyentity: $data")
                                        // Only entries whose transaction field is a map are
                                        // handled; anything else, including a missing field, is
                                        // logged and produces no callback.
                                        if (change.document.get("transaction") is HashMap<*, *>) {
                                            Timber.i("Test historyentity ok")

                                            // Umbrellas still out are reported by fetchActiveUmbrellas
                                            val entity = change.document.toObject(HistoryEntity::class.java)
                                            // Entries whose status equals UMBRELLA_LEFT are
                                            // dropped here whatever the change type, including
                                            // removals.
                                            if (!entity.status.contentEquals(Globals.UMBRELLA_LEFT)) {
                                                when (change.type) {
                                                    DocumentChange.Type.ADDED -> {
                                                        fetchInfo(change, DocumentChange.Type.ADDED, completion)
                                                    }

                                                    DocumentChange.Type.MODIFIED -> {
                                                        fetchInfo(change, DocumentChange.Type.MODIFIED, completion)
                                                    }

                                                    DocumentChange.Type.REMOVED -> {
                                                        val entity = change.document.toObject(HistoryEntity::class.java)
                                                        entity.id = change.document.id
                                                        completion(entity,
                                                            DocumentChange.Type.REMOVED, null)
                                                    }
                                                }
                                            }
                                        } else {
                                            Timber.i("Test historyentity failed")
                                        }
                                    }
                                } else {
                                    completion(null, null, null)
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Produces exactly one completion per change, with a null error even when a stand read fails,
     * after up to two sequential stand reads.
     */
    private fun fetchInfo(
        change: DocumentChange, type: DocumentChange.Type,
        completion: (HistoryEntity?, DocumentChange.Type?, String?) -> Unit
    ) {
        val entity = change.document.toObject(HistoryEntity::class.java)
        entity.id = change.document.id
        // The return stand is looked up only after the pickup stand resolves. If the pickup stand
        // or its reference is missing, the entity is still reported once, without either location
        // filled in.
        fetchStand(entity.pickup?.pickup) { firstStand, firstError ->
            if (firstStand != null) {
                entity.pickup?.pickUpLocation = firstStand
                // With no return reference, the entity is reported with only the pickup location
                // filled in.
                val returnPickup = entity.mReturn?.pickup
                if (returnPickup != null) {
                    fetchStand(returnPickup) { secondStand, secondError ->

                        if (secondStand != null) {
                            entity.mReturn?.pickUpLocation = secondStand
                        }

                        // secondError is not passed on; a failed return-stand read still reports
                        // the entity, with mReturn's location left unset.
                        completion(entity, type, null)
                    }
                } else {
                    completion(entity, type, null)
                }
            } else {
                completion(entity, type, null)
            }
        }
    }

    /**
     * Reads one stand document and maps it to PickUpLocation. A null reference calls back
     * synchronously, while a reference calls back once the read completes.
     */
    private fun fetchStand(
        ref: DocumentReference?,
        completion: (PickUpLocation?, String?) -> Unit) {
        if (ref != null) {
            // A failed read, like a missing stand, calls back with no stand.
            ref.get().addOnCompleteListener { task ->
                val stand = if (task.isSuccessful) task.result?.toObject(PickUpLocation::class.java) else null
                if (stand != null) {
                    completion(stand, null)
                } else {
                    // Both a failed read and a document that maps to null end here with the same
                    // fixed message, so the cause is not passed to the caller.
                    completion(null, "Error fetching stand")
                }
            }
        } else completion(null, "Error fetching stand")
    }

    /**
     * Detaches both listeners and nulls the fields, so the next fetchHistory or
     * fetchActiveUmbrellas call registers a fresh listener bound to its new completion.
     */
    fun removeListener() {
        historyListener?.remove()
        historyListener = null
        activeListener?.remove()
        activeListener = null
    }
}
