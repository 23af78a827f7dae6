package com.talredor.android

/**
 * Sticky claim-region preference: the region the tunnel is set to after a
 * successful claim is the region the claim should run on next time.
 */
object NameRegion {
  /** The valid TalreDor claim regions. */
  private val VALID = setOf("in", "eu", "la")

  /**
   * What to pre-select when the user STARTS a tunnel.
   * Blank claim name → "auto". Else the remembered region if it's still a
   * valid region, otherwise "in".
   */
  fun forStart(claimName: String, savedRegion: String): String =
    if (claimName.isBlank()) "auto" else (savedRegion.takeIf { it in VALID } ?: "in")

  /**
   * What region to remember (persist) after a claim attempt.
   * A blank name → "" (clear, so the next attempt starts clean on "in").
   * A valid tunnelRegion → that. Any other tunnelRegion (non-blank name)
   * keeps the last-known-good saved.
   */
  fun toRemember(name: String, tunnelRegion: String, saved: String): String =
    when {
      // A blank name clears the saved region, so once a name is entered again forStart falls back
      // to "in".
      name.isBlank() -> ""
      // "auto" is not in VALID, so a tunnel on "auto" keeps the previous saved region rather than
      // overwriting it.
      tunnelRegion in VALID -> tunnelRegion
      else -> saved
    }
}
