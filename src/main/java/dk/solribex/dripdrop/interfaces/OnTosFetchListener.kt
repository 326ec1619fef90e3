/*
 * No-op default callbacks whose success delivers a String-to-String HashMap.
 */
package dk.solribex.dripdrop.interfaces

import java.util.HashMap

interface OnTosFetchListener {

    fun onStart() {}

    fun onSuccess(string: HashMap<String, String>) {}

    fun onError(error: String) {}
}
