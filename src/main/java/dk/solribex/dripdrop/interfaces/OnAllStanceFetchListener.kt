/*
 * Callbacks for fetching all PickUpLocation entries, and every method defaults to doing nothing.
 */
package dk.solribex.dripdrop.interfaces

import dk.solribex.dripdrop.models.PickUpLocation

interface OnAllStanceFetchListener {

    fun onStart() {}

    fun onSuccess(list: ArrayList<PickUpLocation>) {}

    fun onError(error: String) {}
}
