/*
 * Immutable snapshot of tunnel status, whose defaults make TunnelState() an off, awake state with
 * empty strings, zeros and no announcement.
 */
package com.talredor.android

/**
 * As a data class, copy() can change single fields while the others keep their values.
 */
data class TunnelState(
  val on: Boolean = false,
  val status: String = "",
  val port: Int = 0,
  val name: String = "",
  val address: String = "",
  val pingMs: Int = 0,
  val region: String = "",
  val host: String = "",
  val error: String = "",
  val nameError: String = "",
  val notice: String = "",
  val announcement: Announcement? = null,
  val wakeable: Boolean = false,
  val sleep: SleepPhase = SleepPhase.AWAKE,
)
