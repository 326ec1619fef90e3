/*
 * Asks the Google Directions web service for a walking route between two coordinates and passes
 * the first route's distance and duration text to the MainActivity route view. The call is queued
 * on the given OkHttp client and runs asynchronously. The answer comes back on OkHttp's callback
 * thread, not the caller's thread.
 */
package dk.solribex.dripdrop.network

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import dk.solribex.dripdrop.activities.MainActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class GoogleController {

    internal var size: Int = 0

    fun getDistanceAndDuration(client: OkHttpClient, origin: LatLng, destination: LatLng, context: Context?) {

        // Each coordinate is written as "latitude,longitude" from the Double values. Metric units
        // and departure_time=now are fixed in the query.
        val request = Request.Builder()
                .header("Accept", "application/json")
                .url("https://maps.googleapis.com/maps/api/directions/json?origin=" + origin.latitude + "," + origin.longitude + "&destination=" + destination.latitude + "," + destination.longitude + "&mode=walking&units=metric&departure_time=now&traffic_model=best_guess" + "&key=" + "YOUR_GOOGLE_API_KEY").build()

        // enqueue returns at once; either onFailure or onResponse runs later on an OkHttp worker
        // thread.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body()!!.string()
                val jsonObject = JSONObject(json)
                val routes = jsonObject.getJSONArray("routes")
                // Only the first route and its first leg are read. An empty routes or legs array
                // leaves the route view unchanged.
                if (routes.length() >= 1) {
                    val route = routes.get(0) as JSONObject
                    val legs = route.getJSONArray("legs")

                    if (legs.length() >= 1) {
                        val leg = legs.get(0) as JSONObject
                        // Both objects hold a ready-made "text" value, and that text is shown as
                        // it is.
                        val distance = leg.getJSONObject("distance")
                        val duration = leg.getJSONObject("duration")

                        (context as MainActivity).updateRouteView(distance.getString("text"), duration.getString("text"))
                    }
                }
            }
        })
    }
}
