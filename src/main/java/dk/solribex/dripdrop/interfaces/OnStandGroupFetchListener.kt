/*
 * No-op default callbacks for fetching a StandGroup.
 */
package dk.solribex.dripdrop.interfaces

import dk.solribex.dripdrop.models.StandGroup

interface OnStandGroupFetchListener {

    fun onStart() {}

    fun onSuccess(event: StandGroup) {}

    fun onError(error: String) {}
}
