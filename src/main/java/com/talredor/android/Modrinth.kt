package com.talredor.android

import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Modrinth catalog + addon manager for plugins (Paper) and mods (Fabric). */
object Modrinth {
    private const val API = "https://api.modrinth.com/v2"

    /** Loader tags the catalog query and version lookup must accept. */
    fun loaders(type: String) =
        if (type == "fabric") listOf("fabric") else listOf("paper", "spigot", "bukkit")

    fun noun(type: String) = if (type == "fabric") "mods" else "plugins"

    fun dir(f: Files, type: String) = if (type == "fabric") f.mods else f.plugins

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** One search result, already shaped for the UI. */
    data class Hit(
        val id: String,
        val slug: String,
        val title: String,
        val desc: String,
        val downloads: Long,
        val icon: String?,
        val author: String,
    )

    /** Searches the Modrinth catalog. */
    fun search(type: String, mc: String, query: String, anyVersion: Boolean, offset: Int): List<Hit> {
        val facets = org.json.JSONArray().apply {
            put(org.json.JSONArray(
                if (type == "fabric") listOf("project_type:mod") else listOf("project_type:mod", "project_type:plugin")
            ))
            put(org.json.JSONArray(loaders(type).map { "categories:$it" }))
            // In Modrinth facets, inner arrays are ORed and outer arrays are ANDed: (type) AND
            // (loader) AND (version).
            if (!anyVersion && mc.isNotEmpty()) put(org.json.JSONArray(listOf("versions:$mc")))
        }
        // An empty search lists the most-downloaded projects.
        val index = if (query.isBlank()) "downloads" else "relevance"
        val url = "$API/search?query=${enc(query.trim())}&facets=${enc(facets.toString())}" +
            "&limit=20&offset=$offset&index=$index"
        val hits = Setup.getJson(url).getJSONArray("hits")
        return (0 until hits.length()).map { i ->
            val h = hits.getJSONObject(i)
            Hit(h.getString("project_id"), h.optString("slug"), h.getString("title"),
                h.optString("description"), h.optLong("downloads"),
                if (h.isNull("icon_url")) null else h.optString("icon_url").ifEmpty { null },
                h.optString("author"))
        }
    }

    /** Compatible version for this loader + Minecraft version, releases preferred. */
    private fun bestVersion(projectId: String, type: String, mc: String): JSONObject? {
        val loadersQ = enc(org.json.JSONArray(loaders(type)).toString())
        var url = "$API/project/$projectId/version?loaders=$loadersQ"
        if (mc.isNotEmpty()) url += "&game_versions=${enc(org.json.JSONArray(listOf(mc)).toString())}"
        val versions = Setup.getJsonArray(url)
        // Prefer the first release, fall back to the first version of any type.
        var first: JSONObject? = null
        for (i in 0 until versions.length()) {
            val v = versions.getJSONObject(i)
            if (first == null) first = v
            if (v.optString("version_type") == "release") return v
        }
        return first
    }

    // ── Registry: which addons we installed, so we can list/remove them ──────

    data class Addon(val id: String, val title: String, val file: String, val dir: String)

    private fun registry(f: Files) = File(f.server, "talredor-addons.json")

    fun installed(f: Files): List<Addon> {
        val reg = registry(f)
        if (!reg.isFile) return emptyList()
        return runCatching {
            val a = org.json.JSONArray(reg.readText())
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                Addon(o.getString("id"), o.getString("title"), o.getString("file"), o.getString("dir"))
            }
        }.getOrDefault(emptyList()).filter { File(File(f.server, it.dir), it.file).isFile }
    }

    private fun save(f: Files, list: List<Addon>) {
        val a = org.json.JSONArray()
        list.forEach {
            a.put(JSONObject().put("id", it.id).put("title", it.title)
                .put("file", it.file).put("dir", it.dir))
        }
        registry(f).writeText(a.toString())
    }

    fun isInstalled(f: Files, id: String) = installed(f).any { it.id == id }

    /** Deletes an addon's jar and forgets it. */
    fun remove(f: Files, id: String) {
        val all = installed(f)
        all.filter { it.id == id }.forEach { File(File(f.server, it.dir), it.file).delete() }
        // The whole registry is rewritten with every entry except this id.
        save(f, all.filter { it.id != id })
    }

    /** Installs a project: resolves a compatible version, verifies the
     *  SHA-512, drops the jar in plugins/ or mods/, and records it. Returns the titles of
     *  the required dependencies pulled in, followed by this project's title. */
    fun install(
        f: Files, projectId: String, title: String, type: String, mc: String,
        depth: Int = 0,
        sizeGuard: ((String, Long) -> Unit)? = null,
        progress: (String) -> Unit,
    ): List<String> {
        val version = bestVersion(projectId, type, mc)
            ?: error(t("{title} has no {software} version for Minecraft {version}",
                "title" to title,
                "software" to (if (type == "fabric") "Fabric" else "Paper"),
                "version" to mc))

        // Required dependencies, followed at most two levels deep.
        val pulled = mutableListOf<String>()
        val deps = version.optJSONArray("dependencies") ?: org.json.JSONArray()
        for (i in 0 until deps.length()) {
            val d = deps.getJSONObject(i)
            // A project at depth 0 pulls its dependencies at depth 1, and those pull theirs at
            // depth 2, which pull none. This depth cap is what ends a dependency cycle, because
            // isInstalled only sees projects whose install has already finished.
            if (d.optString("dependency_type") != "required" || d.isNull("project_id") || depth >= 2) continue
            val depId = d.getString("project_id")
            if (isInstalled(f, depId)) continue
            val depTitle = runCatching {
                Setup.getJson("$API/project/$depId").getString("title")
            }.getOrDefault("a required library")
            // Dependency titles come first, in install order, including those pulled in by the
            // dependencies themselves.
            pulled += install(f, depId, depTitle, type, mc, depth + 1, sizeGuard, progress)
        }

        val files = version.getJSONArray("files")
        val primary = (0 until files.length()).map(files::getJSONObject)
            .lastOrNull { it.optBoolean("primary") } ?: files.getJSONObject(0)
        // Only the last path segment of the filename is kept, so the jar is written directly into
        // dir.
        val name = File(primary.getString("filename")).name
        if (!name.endsWith(".jar", ignoreCase = true)) {
            error(t("{title} ships as {ext}, not a .jar",
                "title" to title,
                "ext" to name.substringAfterLast('.')))
        }
        // Let the caller veto the download by size before it starts.
        sizeGuard?.invoke(title, primary.optLong("size"))

        val dir = dir(f, type)
        dir.mkdirs()
        val dest = File(dir, name)
        // An existing copy of this project gives way (upgrade in place).
        installed(f).filter { it.id == projectId }
            .forEach { File(File(f.server, it.dir), it.file).delete() }

        val sha512 = primary.optJSONObject("hashes")?.optString("sha512")?.takeIf { it.isNotEmpty() }
        Setup.download(primary.getString("url"), dest, sha512, title, progress, "SHA-512")
        // The registry is read again after the download, so entries saved by recursive dependency
        // installs are kept.
        save(f, installed(f).filter { it.id != projectId } +
            Addon(projectId, title, name, dir.name))
        return pulled + title
    }
}
