/*
 * Callbacks for loading an Umbrella, all of which implementers must supply.
 */
package dk.solribex.dripdrop.interfaces

import dk.solribex.dripdrop.models.Umbrella

interface OnUmbrellaFetchListener {

    fun onStart()

    fun onSuccess(snapshot: Umbrella)

    fun onError(string: String)
}
