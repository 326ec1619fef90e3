package dk.solribex.dripdrop.activities

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import dk.solribex.dripdrop.models.User
import dk.solribex.dripdrop.utility.Globals.Companion.USERS

class UserController private constructor() {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var userListener: ListenerRegistration? = null

    /**
     * Follows users/{uid}: calls completion on the main thread with the user, whose userID is the
     * document reference, now and after every change to the document, or with null when the
     * document is missing or the read fails. A new call replaces the previous registration.
     */
    fun getUser(uid: String, completion: (User?) -> Unit) {
        val reference = db.collection(USERS).document(uid)
        removeListener()
        userListener = reference.addSnapshotListener { snapshot, e ->
            val user = if (e == null) snapshot?.toObject(User::class.java) else null
            user?.userID = reference
            completion(user)
        }
    }

    /** Stops following the user document. */
    fun removeListener() {
        userListener?.remove()
        userListener = null
    }

    private object Holder {
        val INSTANCE = UserController()
    }

    companion object {
        val instance: UserController by lazy { Holder.INSTANCE }
    }
}
