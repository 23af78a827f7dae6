package com.talredor.android

// Text helpers. Placeholders use {name}; a token without a value stays visible.

private val PLACEHOLDER = Regex("""\{(\w+)\}""")

/** Interpolate {name} placeholders from [vars]; unknown tokens are left visible. */
fun fill(text: String, vars: Map<String, Any?> = emptyMap()): String {
    if (vars.isEmpty()) return text
    return PLACEHOLDER.replace(text) { m ->
        val name = m.groupValues[1]
        if (vars.containsKey(name)) vars[name].toString() else m.value
    }
}

/** Interpolate {name} placeholders in [text]. */
fun t(text: String, vararg vars: Pair<String, Any?>): String = fill(text, vars.toMap())
