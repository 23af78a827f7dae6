package com.talredor.android

import java.net.URI
import org.json.JSONObject

// Self-update checks: manifest and APK urls are pinned to HTTPS on fixed
// hosts, and the downloaded package is compared against the installed app.
object UpdateLogic {
  data class Manifest(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String, // lowercase hex
    val size: Long,
    val notes: String,
  )

  val HOSTS = setOf("dl-primary.example", "dl-mirror.example")
  val MANIFEST_URLS = listOf(
    "https://dl-primary.example/dl/android.json",
    "https://dl-mirror.example/dl/android.json",
  )
  /**
   * 300 MiB, i.e. 314,572,800 bytes.
   */
  private const val MAX_APK_BYTES: Long = 300L * 1024 * 1024

  fun trustedUrl(url: String): Boolean = runCatching {
    val u = URI(url)
    // Port -1 means none was written, so even an explicit ":443" is rejected; urls with user info
    // are rejected too.
    u.scheme == "https" && u.host in HOSTS && u.port == -1 && u.userInfo == null
  }.getOrDefault(false)

  // APK downloads: a trusted url whose path is under /dl/, has no "..",
  // and ends in .apk.
  fun trustedApkUrl(url: String): Boolean = runCatching {
    val u = URI(url)
    trustedUrl(url) && (u.path ?: "").startsWith("/dl/") &&
      !(u.path ?: "").contains("..") && (u.path ?: "").endsWith(".apk")
  }.getOrDefault(false)

  // Parse and validate a manifest; null = reject wholesale (one bad field
  // rejects the whole manifest). The apk url is resolved against feedUrl,
  // so RELATIVE urls ("/dl/…") are allowed.
  fun parse(text: String, feedUrl: String = MANIFEST_URLS.last()): Manifest? = runCatching {
    val o = JSONObject(text)
    val versionCode = o.getLong("versionCode")
    // Lowercased first, so uppercase hex still passes the regex and is stored lowercase.
    val sha256 = o.getString("sha256").lowercase()
    val size = o.getLong("size")
    // Resolved before validation, so the absolute result is what trustedApkUrl checks; an absolute
    // url field ignores feedUrl entirely.
    val url = URI(feedUrl).resolve(o.getString("url")).toString()
    if (versionCode <= 0 || !Regex("[0-9a-f]{64}").matches(sha256) ||
      size !in 1..MAX_APK_BYTES || !trustedApkUrl(url)
    ) return null
    // A missing versionName or notes becomes empty; notes are cut to 600 characters.
    Manifest(
      versionCode, o.optString("versionName"), url, sha256, size,
      o.optString("notes").take(600),
    )
  }.getOrNull()

  /**
   * An equal versionCode is not an update.
   */
  fun isNewer(m: Manifest, installedCode: Long): Boolean = m.versionCode > installedCode

  // Freshest offer across mirrors: the highest versionCode wins.
  fun newest(found: List<Manifest>): Manifest? =
    found.fold(null as Manifest?) { best, m -> if (best == null || m.versionCode > best.versionCode) m else best }

  // At most one poll per interval unless forced. A future last-check stamp
  // (clock rewind) re-checks immediately instead of never.
  fun shouldCheck(nowMs: Long, lastMs: Long, force: Boolean, everyMs: Long = 6L * 60 * 60 * 1000): Boolean =
    force || lastMs <= 0 || nowMs - lastMs >= everyMs || nowMs < lastMs

  // The package must match the installed app, and signer sets must be
  // known on BOTH sides and equal; an empty side rejects the archive.
  fun sameApp(
    installedPackage: String, archivePackage: String?,
    installedCerts: Set<String>, archiveCerts: Set<String>,
  ): Boolean {
    // A null archivePackage never equals the installed package, so it fails here.
    if (archivePackage != installedPackage) return false
    if (installedCerts.isEmpty() || archiveCerts.isEmpty()) return false
    return installedCerts == archiveCerts
  }
}
