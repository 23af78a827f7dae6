/*
 * Robolectric tests of app updates and the support feed. Updater reads the release manifest, asks
 * for install permission, and refuses a damaged or unsigned APK, publishing each step as
 * UpdateState. UpdateLogic.parse accepts only well-formed manifests that point at the expected
 * host. SupportRepo falls back to its cached copy and then to defaults. Updater works off the test
 * thread, so settled waits until it is neither Checking nor Downloading.
 */
package com.talredor.android

import com.talredor.stubs.Web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private fun settled() = waitFor("the update to settle") {
        Updater.state.value.let { it !is UpdateState.Checking && it !is UpdateState.Downloading }
    }

    @Test
    fun findsANewerReleaseAndRefusesADamagedOrForeignDownload() {
        Web.start()
        Updater.check(ctx, force = true)
        settled()
        assertEquals(UpdateState.UpToDate, Updater.state.value)

        // Web now offers release 27, newer than the installed app.
        Web.updateCode = 27
        Updater.check(ctx, force = true)
        settled()
        val m = (Updater.state.value as UpdateState.Available).m
        assertEquals(27L, m.versionCode)
        // The manifest's download path comes back as a full URL on the primary host.
        assertEquals("https://dl-primary.example/dl/talredor-27.apk", m.url)

        // Installing first needs Android's permission for this app.
        Updater.install(ctx)
        // Without the permission, install stops at NeedsPermission.
        assertTrue(Updater.state.value is UpdateState.NeedsPermission)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)

        Web.damagedApk = true
        Updater.install(ctx)
        settled()
        // A file that doesn't match the manifest's checksum fails with "damaged".
        assertTrue((Updater.state.value as UpdateState.Failed).message.contains("damaged"))

        Web.damagedApk = false
        Updater.install(ctx)
        settled()
        // The stand-in APK carries no signature of this app, so it is never handed to the installer.
        assertTrue((Updater.state.value as UpdateState.Failed).message.contains("isn't signed"))
    }

    @Test
    fun onlyTrustedWellFormedManifestsAreRead() {
        val good = """{"versionCode":30,"versionName":"1.3","url":"/dl/a.apk","sha256":"${"ab".repeat(32)}","size":100}"""
        // The relative url is resolved against the host of the first manifest address.
        assertEquals("https://dl-primary.example/dl/a.apk", UpdateLogic.parse(good, UpdateLogic.MANIFEST_URLS[0])!!.url)
        // Each of these is refused: an url on another host, a file that isn't an .apk, size 0, a
        // sha256 that isn't hex, and an empty object.
        for (bad in listOf(good.replace("/dl/a.apk", "https://evil.example/dl/a.apk"), good.replace("/dl/a.apk", "/dl/a.zip"),
            good.replace("\"size\":100", "\"size\":0"), good.replace("ab", "zz"), "{}")) {
            // Parsed without a manifest address; the bad string doubles as the failure message.
            assertNull(bad, UpdateLogic.parse(bad))
        }
    }

    @Test
    fun theSupportFeedIsReadOrFallsBack() {
        Web.start()
        // The stand-in's feed arrives in two pieces: both are read.
        val info = SupportRepo.load(ctx, force = true)
        // Tier prices come in whole rupees.
        assertEquals(listOf("Coffee" to 99, "Patron" to 499), info.supporter.tiers.map { it.name to it.inr })
        assertEquals(listOf("Big Host"), info.hosts.items.map { it.name })
        Web.badSupportFeed = true
        // A feed it can't use: the cached copy stands.
        assertEquals(info, SupportRepo.load(ctx, force = true))
        // With the cache gone, a feed that can't be used gives DEFAULTS.
        java.io.File(ctx.filesDir, "support-cache.json").delete()
        assertEquals(SupportLogic.DEFAULTS, SupportRepo.load(ctx, force = true))
    }
}
