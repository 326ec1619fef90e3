/*
 * Signs a user in with a phone credential through Firebase Auth, and merges device details into
 * that user's Firestore document. Both methods return at once. Each calls its completion later,
 * from the task's completion listener. The shared object is reached through instance, which lazily
 * returns the one built in Holder. Both methods use the default FirebaseAuth and Firestore
 * instances.
 */
package dk.solribex.dripdrop.firestore

import android.os.Build
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.iid.FirebaseInstanceId
import dk.solribex.dripdrop.utility.Globals.Companion.DEVICE_INFO_APP_VERSION
import dk.solribex.dripdrop.utility.Globals.Companion.DEVICE_INFO_OS_VERSION
import dk.solribex.dripdrop.utility.Globals.Companion.DEVICE_INFO_TITLE
import dk.solribex.dripdrop.utility.Globals.Companion.USERS
import dk.solribex.dripdrop.utility.Globals.Companion.USER_FCM_TOKEN
import dk.solribex.dripdrop.utility.Globals.Companion.USER_LANGUAGE
import dk.solribex.dripdrop.utility.Globals.Companion.USER_LAST_LAUNCH
import java.util.Date
import java.util.Locale

class SignInController private constructor() {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential, completion: (success: Boolean, error: String?) -> Unit) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                completion(true, null)
            } else {
                // On failure the exception's message is passed on, and that message may itself be
                // null; a failed task with no exception reports the fixed text "Error" instead.
                if (task.exception != null) completion(false, task.exception?.message) else completion(false, "Error")
            }
        }
    }

    fun updateUserDeviceProperties(uid: String, completion: (Boolean, error: Exception?) -> Unit) {
        val updateMap = HashMap<String, Any>()
        val propertiesMap = HashMap<String, Any>()
        val token = FirebaseInstanceId.getInstance().token
        val OSVersion = android.os.Build.VERSION.RELEASE
        val OSAPILevel =  android.os.Build.VERSION.SDK_INT

        propertiesMap[DEVICE_INFO_APP_VERSION] = "1.2.3"
        propertiesMap[USER_LAST_LAUNCH] = Date()
        // When the token is null, the FCM field is left out of the map rather than being written
        // as null.
        token?.let { propertiesMap[USER_FCM_TOKEN] = it }
        propertiesMap[USER_LANGUAGE] = Locale.getDefault().language
        // With release 10 and API level 29 this stores "Android 10(29)", with no space before the
        // parenthesis.
        propertiesMap[DEVICE_INFO_OS_VERSION] = "Android " + OSVersion + "(" + OSAPILevel + ")"

        updateMap[DEVICE_INFO_TITLE] = propertiesMap

        // All properties sit in one nested map under DEVICE_INFO_TITLE, and merge keeps the
        // document's other fields. Completion gets true with null, or false with the task's
        // exception, which may be null.
        db.collection(USERS).document(uid).set(updateMap, SetOptions.merge()).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                completion(true, null)
            } else {
                if (task.exception != null) completion(false, task.exception) else completion(false, null)
            }
        }
    }

    private object Holder {
        val INSTANCE = SignInController()
    }

    companion object {
        /**
         * Every caller gets the same object, so db is created once and shared.
         */
        val instance: SignInController by lazy { Holder.INSTANCE }
    }
}
