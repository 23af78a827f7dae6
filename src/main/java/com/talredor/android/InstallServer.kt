package com.talredor.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Installs or updates the Java runtime, the server for the chosen type/version and,
 * when enabled, the Bedrock add-ons, then writes the server files. Progress text
 * goes to [busy]; a Bedrock failure is stored in [problemRef] instead of thrown.
 */
internal fun installServer(
    files: Files,
    ctx: Context,
    prefs: Prefs,
    problemRef: Ref.ObjectRef<String?>,
    device: Tuning.Device,
    busy: MutableState<String>,
    mcType: MutableState<String>,
    mcVersion: MutableState<String>,
    bedrockOn: MutableState<Boolean>,
    pickVersion: MutableState<String>,
) {
                    // Checked only while the runtime is missing; e.g. 800,000,000 free bytes shows
                    // as 800 MB.
                    if (!files.jreReady && ctx.filesDir.usableSpace < PhoneCheck.NEEDED_BYTES)
                        throw IllegalStateException(
                            t("Not enough free storage: TalreDor needs about 1.2 GB free (this phone has {have} MB). Free some space and try again.", "have" to ctx.filesDir.usableSpace / DataLogic.MB))
                    Setup.installJre(ctx, files) { busy.value = it }
                    // An empty saved version falls back to the first listed version for the type,
                    // or fails.
                    val version = prefs.version.ifEmpty {
                        Setup.versionsFor(mcType.value, 1).firstOrNull()
                            ?: throw IllegalStateException(t("No {type} versions found", "type" to mcType.value))
                    }
                    // Same version and type already installed skips the server download.
                    val already = files.serverReady && mcVersion.value == version && files.type == mcType.value
                    if (!already) {
                        if (mcType.value == "fabric") Setup.installFabric(files, version) { busy.value = it } else Setup.installPaper(files, version) { busy.value = it }
                    }
                    // On a metered link, an unchanged server keeps its complete Bedrock install
                    // instead of fetching it again.
                    val bedrockUsable = bedrockOn.value && already && DataMeter.net.value.metered && files.bedrockComplete
                    // Removed before any Bedrock install so old or partial add-ons never mix with
                    // new ones.
                    if (!bedrockUsable) Setup.removeBedrock(files)
                    if (bedrockOn.value && !bedrockUsable) try {
                        if (mcType.value == "fabric") {
                            // Fabric needs three Modrinth projects; each is skipped when already
                            // installed.
                            listOf("P7dR8mSH" to "Fabric API", "wKkoqHrH" to "Geyser", "bWrNNfkb" to "Floodgate").forEach { (slug, name) ->
                                if (!Modrinth.isInstalled(files, slug)) Modrinth.install(files, slug, name, "fabric", version) { busy.value = it }
                            }
                        } else Setup.installBedrock(files) { busy.value = it }
                    } catch (e: Exception) {
                        // A Bedrock failure leaves no partial add-ons and does not stop the server
                        // files being written.
                        Setup.removeBedrock(files); problemRef.element = e.message ?: e.toString()
                    }
                    Setup.writeServerFiles(files, Tuning.resolve(prefs.profile, device), prefs.dataSaver)
                    // Reached only if nothing above threw, so a failed install keeps the old
                    // versions.
                    mcVersion.value = version
                    pickVersion.value = version
}
