/*
 * Pings local port 25565 through Mobile; an empty reply yields null.
 */
package com.talredor.android

import com.talredor.go.mobile.Mobile

import org.json.JSONObject

internal fun pingLocalJson(): JSONObject? {
    val raw = Mobile.pingLocal(25565L)
    return if (raw.isEmpty()) null else JSONObject(raw)
}
