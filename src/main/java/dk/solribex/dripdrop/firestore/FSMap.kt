/*
 * Handles the map's umbrella stands: it streams stand documents from Firestore, asks the release
 * API to unlock an umbrella at a stand, and sets a broken-umbrella flag on a user document. The
 * three methods share one Firestore instance and keep no other state between calls. Results go
 * back through callbacks: fetchStances keeps calling its completion as stands change,
 * unlockUmbrella calls its completion once, and markUmbrellaAsBroken answers by opening a dialog
 * on MainActivity.
 */
package dk.solribex.dripdrop.firestore

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange.Type
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions

import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.models.PickUpLocation
import dk.solribex.dripdrop.utility.Globals

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

class FSMap {

    var context : Context? = null
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()


    /**
     * Registers a snapshot listener on the stands collection and calls completion once per
     * document change, with the stand and the change type, or with (null, null, message) on a
     * listener error. The first snapshot reports every existing stand as ADDED, and the listener
     * stays registered after this returns, so completion keeps running on later changes.
     */
    fun fetchStances(completion: (PickUpLocation?, Type?, String?) -> Unit) {
        AsyncTask.execute {
            db.collection(Globals.MAP_STANDS)
                .addSnapshotListener(EventListener<QuerySnapshot> { snapshot, firebaseFirestoreException ->
                    firebaseFirestoreException?.let {
                        completion(null, null, firebaseFirestoreException.localizedMessage)
                    }
                    snapshot?.let {
                        for (dc in snapshot.documentChanges) {
                            val pickupLocation = dc.document.toObject(PickUpLocation::class.java)
                            // The id comes from the document key, so later MODIFIED or REMOVED
                            // changes can be matched by id to a stand the caller already holds.
                            pickupLocation.id = dc.document.id
                            when (dc.type) {
                                Type.ADDED -> completion(pickupLocation, Type.ADDED, null)
                                Type.MODIFIED -> completion(pickupLocation, Type.MODIFIED, null)
                                Type.REMOVED -> completion(pickupLocation, Type.REMOVED, null)
                            }
                        }
                    }
                })

        }
    }

    /**
     * Completion runs after a server reply or a network failure, and with an empty status when
     * there is no signed-in user or the token request fails.
     */
    fun unlockUmbrella(standId: String?, completion: (status: String, size: Int?, visualBay: Int?) -> Unit) {
        // getIdToken(true) forces a fresh token. With no signed-in user the ?. chain yields null
        // and the elvis branch reports an empty status. A failed token request also reports an
        // empty status, called directly without posting.
        FirebaseAuth.getInstance().currentUser?.getIdToken(true)?.addOnCompleteListener { tokenTask ->
            if (tokenTask.isSuccessful) {
                val client = OkHttpClient()
                val bearerToken = "Bearer ${tokenTask.result.token}"
                val request = Request.Builder()
                        .addHeader("Authorization", bearerToken)
                        .addHeader("Accept", "application/json")
                        .url("${Globals.RELEASE_API_URL}/v2/release-umbrella?standId=$standId&asInt=true")
                        .build()
                // enqueue runs the call off the main thread, so each outcome is posted to the main
                // looper before completion runs.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Handler(Looper.getMainLooper()).post {
                            completion("", null, null)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val content = response.body()!!.string()
                            val json = JSONObject(content)
                            // With null as the fallback, error is null only when the key is
                            // absent, so an error key decides the branch: {"error":"busy"} gives
                            // completion("busy", null, null).
                            val error = json.optString("error", null)
                            if (error != null) {
                                Handler(Looper.getMainLooper()).post {
                                    val errorMessage = json.optString("error") ?: ""
                                    completion(errorMessage, null, null)
                                }
                            } else {
                                Handler(Looper.getMainLooper()).post {
                                    val status = json.optString("status")
                                    // Absent keys fall back to defaults:
                                    // {"status":"released","size":2} gives completion("released",
                                    // 2, 0).
                                    completion(status, json.optInt("size"), json.optInt("visualBay"))
                                }
                            }
                        } catch (e: Exception) {
                            // A missing body or a reply that is not a JSON object ends here with
                            // an empty status, the same as a network failure.
                            Handler(Looper.getMainLooper()).post { completion("", null, null) }
                        }
                    }
                })
            } else completion("", null, null)
        } ?: completion("", null, null)
    }

    /**
     * Merges one flag into the user's document, leaving its other fields untouched, and on success
     * opens a dialog with the given texts. context must be a MainActivity or the cast throws.
     * Nothing is shown when the write fails.
     */
    fun markUmbrellaAsBroken(userId : String, context: Context, title: String, message: String, positive: String)
    {
        val update = hashMapOf<String, Any>(Globals.USER_MARK_BROKEN to true)
        db.collection(Globals.USERS)
                .document(userId)
                .set(update, SetOptions.merge()).addOnCompleteListener(object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if(task.isSuccessful){
                            (context as MainActivity).openDialog(title, message, positive, "", Globals.DIALOG_IDENTIFIER_MARK_BROKEN, false)
                        }
                    }
                })
    }
}
