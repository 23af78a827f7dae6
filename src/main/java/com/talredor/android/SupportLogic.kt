/*
 * Turns a support feed's JSON text into a supporter section (tiers with amounts and perks) and a
 * list of hosts, and falls back to built-in copy when input is missing, too large, of the wrong
 * version or has nothing usable. parse is the entry point: it checks size and version, then passes
 * the "supporter" and "hosts" objects to parseSupporter and parseHosts. Both of those read strings
 * through str and clean, and parseHosts also screens each link with isSafeHostUrl. The object
 * holds no mutable state, so the defaults and constants are shared read-only. upiUri builds a
 * payment link and does not depend on the feed.
 */
package com.talredor.android

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** Pure (Android-free) sponsor-listing logic. */
object SupportLogic {
    const val SUPPORT_URL = "https://playhost.example/support.json"
    const val SPONSORS_URL = "https://github.com/sponsors/example-user"
    const val PERKS_URL = "https://playhost.example/support#supporters"
    const val CONTACT = "support@playhost.example"
    /** Donation UPI address. */
    const val UPI_ID = "donate-user@upi"
    /** Quick-pick donation amounts (₹). */
    val PRESETS = listOf(20, 50, 100)

    /** A supporter tier: name, suggested amount in INR and its perks. */
    data class Tier(val name: String, val inr: Int, val perks: List<String>)
    data class Supporter(
        val intro: String,
        val tiers: List<Tier>,
        val how: String,
        val fine: String,
    )
    data class Host(
        val id: String,
        val name: String,
        val blurb: String,
        val url: String,
        val affiliate: Boolean,
    )
    data class Hosts(val intro: String, val disclosure: String, val items: List<Host>)
    data class Info(val supporter: Supporter, val hosts: Hosts)

    const val DEFAULT_DISCLOSURE =
        "Some of these are affiliate links: TalreDor may earn a commission if you " +
            "sign up, at no extra cost to you. TalreDor itself stays free either way."

    // Built-in supporter copy, used when the feed has no usable tiers.
    val DEFAULT_SUPPORTER = Supporter(
        intro = "TalreDor hosting stays free for everyone: the app, the free " +
            "address (like play.playhost.example:26137) and the public server list. A " +
            "custom name like yourname.playhost.example is a supporter perk. If you " +
            "want to chip in, supporters also get a few extras as a thank-you.",
        tiers = listOf(
            Tier(
                "Supporter", 99,
                listOf(
                    "★ Supporter badge on the server list, and your server pinned to the top",
                    "A custom address like yourname.playhost.example, so Java players skip the port number (new custom names are for supporters, and yours never expires from disuse)",
                ),
            ),
            Tier(
                "Supporter+", 299,
                listOf(
                    "Everything in Supporter",
                    "A short address of 1–2 characters, like vp.playhost.example (first come, first served; you pick it)",
                    "Automatic voice chat on Paper and Fabric servers: once your rank is on, the app installs and sets up Simple Voice Chat for you and friends just join with your server address (they need the matching voice mod)",
                ),
            ),
        ),
        how = "Tip any amount (₹99 or more for Supporter, ₹299 or more for " +
            "Supporter+) by UPI, then email $CONTACT with your UPI reference " +
            "number, your server's address (like mysmp.playhost.example) and, for " +
            "Supporter+, your TalreDor ID (copy it from the app's server " +
            "settings). It's switched on by hand, usually within a day or two.",
        fine = "Perks are a thank-you for a donation, not a purchase, and last as " +
            "long as TalreDor runs. If one is ever misused it can be taken back.",
    )

    // Empty host list, used when the feed has no usable hosts.
    val NO_HOSTS = Hosts("", "", emptyList())
    val DEFAULTS = Info(DEFAULT_SUPPORTER, NO_HOSTS)

    /** Most hosts kept from the feed. */
    private const val MAX_HOSTS = 6

    /** UPI deep link; a specific amount in INR (sane range) opens pre-filled. */
    fun upiUri(amountInr: Int? = null): String {
        // A null amount, or one outside 1..100000, gives an empty suffix and a link with no
        // amount. For example, 50 adds "&am=50.00", while 0 or 200000 adds nothing.
        val a = amountInr?.takeIf { it in 1..100000 }?.let { "&am=$it.00" } ?: ""
        return "upi://pay?pa=$UPI_ID&pn=TalreDor&cu=INR&tn=Support%20TalreDor$a"
    }

    /**
     * Texts longer than 65536 chars are rejected before any JSON parsing.
     */
    const val MAX_JSON_CHARS = 64 * 1024

    /** Accepts only plain https URLs on public, non-numeric host names. */
    fun isSafeHostUrl(value: String?): Boolean {
        if (value == null || value.length > 500) return false
        // Syntax the URI class cannot parse returns false instead of throwing.
        val u = try { URI(value) } catch (_: Exception) { return false }
        if (u.scheme != "https") return false
        if (u.userInfo != null) return false
        // URI.port is -1 only when no port is written, so any explicit port is refused, even 443.
        if (u.port != -1) return false
        val h = u.host ?: return false
        val host = h.lowercase()
        // Single-label names have no dot and fail here.
        if (!host.contains('.')) return false
        if (host == "localhost" || host.endsWith(".local") || host.endsWith(".internal") || host.contains(':')) return false
        if (host.matches(Regex("^[\\d.]+$"))) return false
        return true
    }

    /** Strip control + <> chars, collapse whitespace, cap length. */
    fun clean(value: String?, max: Int): String {
        // Null becomes empty, which callers treat as missing and either skip or replace with a
        // default.
        if (value == null) return ""
        // Control chars and angle brackets become spaces, so the next step merges them with nearby
        // whitespace. For example, "a\n<b>" becomes "a  b " and then "a b".
        val s = value.replace(Regex("[\\u0000-\\u001f\\u007f<>]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        // Trimming again after the cut means a cut can't leave a trailing space, so the result may
        // be shorter than max.
        return if (s.length > max) s.take(max).trim() else s
    }

    private fun str(o: JSONObject, key: String): String? {
        // A missing key and a JSON null both give null.
        if (!o.has(key) || o.isNull(key)) return null
        val v = o.opt(key)
        // Non-string values such as numbers are not converted; they count as absent.
        return if (v is String) v else null
    }

    private const val MAX_TIERS = 4
    private const val MAX_PERKS = 8

    fun parseSupporter(raw: JSONObject?): Supporter {
        if (raw == null) return DEFAULT_SUPPORTER
        val arr = raw.optJSONArray("tiers") ?: return DEFAULT_SUPPORTER
        val tiers = mutableListOf<Tier>()
        // Only the first MAX_TIERS entries are read, so invalid entries still use up slots.
        for (i in 0 until minOf(arr.length(), MAX_TIERS)) {
            val t = arr.optJSONObject(i) ?: continue
            val name = clean(str(t, "name"), 30)
            val inr = t.optDouble("inr", 0.0)
            // Amounts must lie strictly between 0 and 1,000,000 and are rounded. For example, 99.5
            // becomes 100, while a missing value, 0 or a negative becomes 0, which drops the tier.
            val amt = if (inr > 0 && inr < 1_000_000) Math.round(inr).toInt() else 0
            val parr = t.optJSONArray("perks") ?: JSONArray()
            val perks = (0 until minOf(parr.length(), MAX_PERKS))
                .map { clean(parr.optString(it), 200) }
                .filter { it.isNotEmpty() }
            // A tier is kept only if it has a name, a positive amount and at least one non-blank
            // perk.
            if (name.isNotEmpty() && amt > 0 && perks.isNotEmpty()) tiers += Tier(name, amt, perks)
        }
        // If no tier survives, the feed's intro, how and fine are ignored as well, and the whole
        // built-in section is used.
        if (tiers.isEmpty()) return DEFAULT_SUPPORTER
        // Each text field falls back to its built-in copy on its own.
        val intro = clean(str(raw, "intro"), 300).ifEmpty { DEFAULT_SUPPORTER.intro }
        val how = clean(str(raw, "how"), 400).ifEmpty { DEFAULT_SUPPORTER.how }
        val fine = clean(str(raw, "fine"), 300).ifEmpty { DEFAULT_SUPPORTER.fine }
        return Supporter(intro, tiers, how, fine)
    }

    fun parseHosts(raw: JSONObject?, device: String): Hosts {
        if (raw == null) return NO_HOSTS
        val arr = raw.optJSONArray("items") ?: return NO_HOSTS
        val items = mutableListOf<Host>()
        val seen = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            // The limit counts accepted hosts, not scanned entries, so rejected entries don't use
            // up slots.
            if (items.size >= MAX_HOSTS) break
            val p = arr.optJSONObject(i) ?: continue
            val id = str(p, "id") ?: continue
            // The id is recorded before the name and URL checks, so a later entry reusing an id is
            // skipped even if the first one was dropped.
            if (!id.matches(Regex("^[a-z0-9-]{1,32}$")) || !seen.add(id)) continue
            val name = clean(str(p, "name"), 40)
            val url = str(p, "url")
            if (name.isEmpty() || !isSafeHostUrl(url)) continue
            // A "for" list limits the host to the listed devices.
            val forArr = p.optJSONArray("for")
            if (forArr != null) {
                // An empty "for" array matches no device, so the host is hidden everywhere.
                val targeted = (0 until forArr.length()).any { forArr.optString(it) == device }
                if (!targeted) continue
            }
            // url is non-null here because isSafeHostUrl returns false for null.
            items += Host(id, name, clean(str(p, "blurb"), 140), url!!, p.optBoolean("affiliate", false))
        }
        if (items.isEmpty()) return NO_HOSTS
        val ibox = raw.opt("intro")
        // The intro may be an object keyed by device or a shared string. A device missing from the
        // object gets an empty intro, with no default.
        val intro = when (ibox) {
            is JSONObject -> clean(str(ibox, device), 220)
            is String -> clean(ibox, 220)
            else -> ""
        }
        val disclosure = clean(str(raw, "disclosure"), 300).ifEmpty { DEFAULT_DISCLOSURE }
        return Hosts(intro, disclosure, items)
    }

    /** Parse a support.json string; defensively falls back to [DEFAULTS]. */
    fun parse(text: String?, device: String = "android"): Info {
        // This is the same size limit that isUsable applies.
        if (text == null || text.length > MAX_JSON_CHARS) return DEFAULTS
        return try {
            val o = JSONObject(text)
            // optInt gives 0 when the key is missing, so feeds without a version fall back too.
            if (o.optInt("version") != 1) return DEFAULTS
            Info(parseSupporter(o.optJSONObject("supporter")), parseHosts(o.optJSONObject("hosts"), device))
        } catch (_: Exception) {
            DEFAULTS
        }
    }

    /** True if the text parses to a usable (version 1) support feed. */
    fun isUsable(text: String?): Boolean {
        if (text == null || text.length > MAX_JSON_CHARS) return false
        // Only the version is checked, so a version-1 feed with no valid tiers still counts as
        // usable even though parse would show the built-in supporter copy.
        return try { JSONObject(text).optInt("version") == 1 } catch (_: Exception) { false }
    }
}
