/*
 * Wires usage counting and crash storage to DeviceSettings, sending usage data as JSON POSTs, and
 * records each uncaught failure through a once-only hook.
 */
package im.moria.app

import im.moria.app.core.CrashStore
import im.moria.app.core.UsageCounts
import im.moria.app.core.appLine
import im.moria.app.core.crashText
import im.moria.app.core.net.httpRequest

/**
 * Feedback adapters backed by the device settings: usage counts and the
 * crash store.
 */
object Feedback {
    /**
     * The sender lambda returns only the HTTP status code; the response body is discarded.
     */
    val usage = UsageCounts(
        DeviceSettings::get,
        DeviceSettings::put,
        { url, body ->
            httpRequest(
                "POST",
                url,
                mapOf("content-type" to "application/json"),
                body,
            ).status
        },
    )

    /**
     * Crashes are kept in the same settings storage as the usage counts.
     */
    val crashes = CrashStore(
        DeviceSettings::get,
        DeviceSettings::put,
    )

    /** Installs the crash hook once; it records uncaught failures. */
    fun installCrashCapture() {
        if (installed) return
        installed = true
        installCrashHook { t ->
            runCatching {
                // The enclosing runCatching swallows any failure while formatting, recording or
                // flushing, so the hook itself never throws.
                crashes.record(
                    crashText(t, usageVersion, usagePlatform, osVersion, nowMillis()),
                    nowMillis(),
                )
                // Persist the recorded crash right away.
                flushDeviceSettings()
            }
        }
    }

    /** Whether the crash hook has been installed. */
    private var installed = false

    /** The app version, platform and OS version as one line. */
    fun appDetails(): String = appLine(usageVersion, usagePlatform, osVersion)
}
