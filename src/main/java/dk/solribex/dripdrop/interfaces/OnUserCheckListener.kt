/*
 * Callbacks for a user check, whose success passes the raw Firestore DocumentSnapshot.
 */
package dk.solribex.dripdrop.interfaces

import com.google.firebase.firestore.DocumentSnapshot

interface OnUserCheckListener {

    fun onStart()

    fun onSuccess(snapshot: DocumentSnapshot)

    fun onError(string: String)

}
