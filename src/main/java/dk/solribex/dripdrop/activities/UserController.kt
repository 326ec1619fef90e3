package dk.solribex.dripdrop.activities

import com.google.firebase.firestore.FirebaseFirestore
import dk.solribex.dripdrop.models.User
import dk.solribex.dripdrop.utility.Globals.Companion.USERS

class UserController private constructor() {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Reads users/{uid} and calls completion on the main thread with the user, whose userID is
     * the document reference, or with null when the document is missing or the read fails.
     */
    fun getUser(uid: String, completion: (User?) -> Unit) {
        val reference = db.collection(USERS).document(uid)
        reference.get().addOnCompleteListener { task ->
            val user = if (task.isSuccessful) task.result?.toObject(User::class.java) else null
            user?.userID = reference
            completion(user)
        }
    }

    private object Holder {
        val INSTANCE = UserController()
    }

    companion object {
        val instance: UserController by lazy { Holder.INSTANCE }
    }
}
