/*
 * No-op default callbacks for fetching one PickUpLocation.
 */
package dk.solribex.dripdrop.interfaces

import dk.solribex.dripdrop.models.PickUpLocation

interface OnSingleStanceFetchListener {

    fun onStart() {}

    fun onSuccess(event: PickUpLocation) {}

    fun onError(error: String) {}
}
