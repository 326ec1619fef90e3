/*
 * Receives Firebase Cloud Messaging pushes and relays them inside the app. onMessageReceived first
 * reads the data payload's localization_key as a type and sends broadcasts for two known types. If
 * the message also carries a notification body, it then shows a system notification and sends a
 * local "my-event" broadcast with the body, title and that type. The data block must run first
 * because the notification path reuses the type it sets; with no data payload or no key, the type
 * stays empty.
 */
package dk.solribex.dripdrop.firestore

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.utility.Globals

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "MyFirebaseMsgService"

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d("MESSAGE", "Message 1")
        var type = ""
        Log.d("FCMM","From: ${remoteMessage!!.from} Data: ${remoteMessage.data.toString()}")
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("MESSAGE", "Message 2")
            Log.d("FCMM", "Message data payload: " + remoteMessage.data)
            // The payload is a string map, so getString fails only when the key is absent.
            var json = JSONObject(remoteMessage.data)
            try {
                type =  json.getString("localization_key")
                if(type == "EmployerAcceptedMembershipNotification"){
                    // This uses the same "my-event" action as sendMessage on
                    // LocalBroadcastManager, so only receivers in this process see it, but it
                    // carries a fixed "no" extra rather than message fields.
                    val intent = Intent("my-event")
                    // add data
                    intent.putExtra("no", "TEST")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
                // PickupUmbrellaFragment waits for this to move on to VoilaFragment.
                if (type == Globals.UMBRELLA_RELEASED) sendBroadcast(Intent(Globals.UMBRELLA_RELEASED))
                Log.d("OBJ", "TYPE: $type")
            } catch (e: JSONException) {
                // A missing localization_key lands here, and the notification path then gets an
                // empty type.
                type = ""
                e.printStackTrace()
            }

            Log.d("MESSAGE", "Message 3")
            scheduleJob()

        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null && remoteMessage.notification!!.body != null) {
            Log.d("MESSAGE", "Message 5 ")
            val title= remoteMessage.notification!!.title
            Log.d("FCMM", "Title: $title - Message Notification Body: ${remoteMessage.notification!!.body}")
            sendNotification(remoteMessage.notification!!.body,title, type)
        }


    }

    private fun scheduleJob() {
        Log.d("MESSAGE", "Message 6")
    }

    private fun handleNow() {
        Log.d("MESSAGE", "Message 7")
        Log.d(TAG, "Short lived task is done.")
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String?, title : String?, type : String?) {
        Log.d("MESSAGE", "Message 8 " + messageBody!!)
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping opens MainActivity, CLEAR_TOP drops activities above an existing instance, and
        // FLAG_ONE_SHOT lets the pending intent fire once.
        val pendingIntent = PendingIntent.getActivity(this, 0/* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.pin_offline)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        // The body, title and type also go out as a local broadcast, sent before the notification
        // is posted.
        sendMessage(messageBody, title, type)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A fixed ID of 0 makes each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    private fun sendMessage(message: String?, title: String?, type: String?) {
        Log.d("MESSAGE", "Message 9 " + message!!)
        // An empty body sends no broadcast. The only caller passes a body already checked
        // non-null, so the !! above holds.
        if(message != "") {
            val intent = Intent("my-event")
            // add data
            intent.putExtra("message", message)
            intent.putExtra("title", title)
            intent.putExtra("type",type)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }
}
