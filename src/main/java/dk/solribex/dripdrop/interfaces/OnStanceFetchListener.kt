/*
 * No-op default callbacks for PickUpLocation updates, where onItemRemoved reports a location that
 * went away.
 */
package dk.solribex.dripdrop.interfaces

import dk.solribex.dripdrop.models.PickUpLocation

interface OnStanceFetchListener {

    fun onStart() {}

    fun onItemRemoved(event: PickUpLocation) {}

    fun onSuccess(event: PickUpLocation) {}

    fun onError(error: String) {}
}
