package com.talredor.android

/**
 * Detects network switches by comparing network ids. Pure state machine;
 * it only reports a signal.
 */
class NetworkSwitch {
    private var current: Long? = null

    /** Record the latest network id; returns true ONLY when this is a real switch (we were already on a network, and it's not the one we were on). */
    fun available(id: Long): Boolean {
        val was = current
        // The first id ever seen is never a switch, and the same id reported again is not one
        // either.
        val switched = was != null && was != id
        current = id
        return switched
    }
}
