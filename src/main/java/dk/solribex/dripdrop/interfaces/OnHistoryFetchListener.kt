/*
 * No-op default callbacks for a history fetch, which hand over the raw Firestore QuerySnapshot.
 */
package dk.solribex.dripdrop.interfaces

import com.google.firebase.firestore.QuerySnapshot

interface OnHistoryFetchListener {

    fun onStart() {}

    fun onSuccess(snapShot: QuerySnapshot) {}

    fun onError(error: String) {}
}
