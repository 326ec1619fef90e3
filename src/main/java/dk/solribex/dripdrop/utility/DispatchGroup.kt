/*
 * Runs a registered Runnable once every enter has been matched by a leave. This only happens after
 * enter has been called at least once.
 */
package dk.solribex.dripdrop.utility

class DispatchGroup {

    private var count: Int = 0
    var ready: Boolean = false
    private var runnable: Runnable? = null

    @Synchronized
    fun enter() {
        count++
        ready = true
    }

    @Synchronized
    fun leave() {
        count--
        notifyGroup()
    }

    @Synchronized
    fun notify(r: Runnable) {
        this.runnable = r
        notifyGroup()
    }

    private fun notifyGroup() {
        // The runnable is never cleared. It runs on whichever thread calls notify or leave, and it
        // runs again on each later leave while count stays at or below zero.
        if (ready && count <= 0 && this.runnable !=null) {
            this.runnable!!.run()
        }
    }
}
