package com.talredor.android

/** The typed or pasted backup code, before the relay library judges it. */
object IdentityLogic {
    /** Drops the spaces and line breaks that copying and pasting put into a code. */
    fun normalize(code: String): String = code.filterNot { it.isWhitespace() }

    /** A pre-check for the RESTORE button; [Prefs.restoreToken] still asks the library. */
    fun looksValid(code: String): Boolean = Regex("[A-Za-z0-9_.+/=-]{16,200}").matches(normalize(code))
}
