/*
 * Reads the FAQ page document from Firestore and hands its fields to an OnFaqFetchListener,
 * calling onStart before the request and then onSuccess or onError once the read completes.
 */
package dk.solribex.dripdrop.firestore

import android.content.Context

import com.google.firebase.firestore.FirebaseFirestore

import dk.solribex.dripdrop.interfaces.OnFaqFetchListener
import dk.solribex.dripdrop.utility.Globals

class FSGeneralInformation {

    var context : Context? = null
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun getFaq(callBack: OnFaqFetchListener) {
        callBack.onStart()
        db.collection(Globals.PAGES)
                .document(Globals.FAQ)
                .get()
                .addOnCompleteListener {task ->
                    if (task.isSuccessful){
                        // Passes the document's field map on unchanged, keyed by Firestore field
                        // name.
                        val data = task.result.data as HashMap<*, *>
                        callBack.onSuccess(data)
                    } else callBack.onError(task.exception?.message ?: "")
            }
    }
}
