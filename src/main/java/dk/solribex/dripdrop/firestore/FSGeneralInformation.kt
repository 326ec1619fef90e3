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
                        // Only a successful fetch reaches the listener; a failed task leaves the
                        // caller with onStart and no further callback.
                        val data = task.result.data as HashMap<*, *>
                        callBack.onSuccess(data)
                    }
            }
    }
}
