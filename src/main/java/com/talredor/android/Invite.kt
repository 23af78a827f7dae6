package com.talredor.android

/** The invite text that SHARE and "copy the whole invite" hand to friends. */
object Invite {
    fun build(address: String, version: String, alsoWorks: String = "", bedrockHost: String? = null, bedrockPort: Int = 0): String =
        listOfNotNull(
            t("Join my Minecraft server!"),
            t("Java Edition {version}: {address}", "version" to version, "address" to address),
            alsoWorks.takeIf { it.isNotEmpty() && it != address }?.let { t("Also works: {address}", "address" to it) },
            bedrockHost?.takeIf { bedrockPort > 0 }?.let { t("Bedrock: {host}, port {port}", "host" to it, "port" to bedrockPort) },
        ).joinToString("\n")
}
