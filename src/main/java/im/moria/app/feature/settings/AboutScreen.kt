/*
 * Shows the app's About page and a stand-alone screen for joining a project. AboutScreen keeps one
 * local flag that switches between the main About view and a licence list, so both views share one
 * navigation entry. The back action in the top bar clears that flag before it pops the entry.
 * Every other action either pushes a route onto the shared navigator from LocalNav or opens an
 * external page through the platform's URI handler. JoinProjectScreen wraps the onboarding Join
 * flow in its own top bar and routes its results to the navigator.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.moria.app.appVersion
import im.moria.app.feature.onboarding.Join
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.QTopBar

/**
 * Shows either the About view or the licence view, and all of its actions go through the navigator
 * and the URI handler that it reads here.
 */
@Composable
fun AboutScreen() {
    val nav = LocalNav.current
    // The licence view is local UI state, not a route. It is held with plain remember, so it
    // resets to the About view whenever this composable leaves the composition.
    var licenses by remember { mutableStateOf(false) }
    val links = LocalUriHandler.current
    Column(Modifier.fillMaxSize()) {
        // The title and the back action both follow the flag. From the licence view, back only
        // clears the flag and returns to About. From About, it pops this screen off the navigator.
        QTopBar(if (licenses) "Open-source licenses" else "About",
            onBack = { if (licenses) licenses = false else nav.pop() })
        // The vertical padding is applied after verticalScroll, so it sits inside the scrolling
        // content. The 40 dp at the bottom scrolls into view after the last item instead of
        // staying fixed at the edge.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 40.dp)) {
            if (licenses) {
                Text(
                    "Moria is built on these projects. Their licence notices are reproduced as required.",
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // Draws one row per entry, in the order the list declares them. Each row shows
                // only the name and the licence, so the third field of each entry never appears
                // here.
                ListGroup { Notices.forEach { n ->
                    GroupRow(n.name, n.licence)
                }}
                Spacer(Modifier.height(16.dp))
                // The full Apache text is given as a link, and the BSD and font licences point to
                // their full texts. The MIT entry is summarised inline, without a link.
                Text("Apache License 2.0: http://www.apache.org/licenses/LICENSE-2.0\n" +
                    "MIT License: permission is granted, free of charge, to use, copy, modify and distribute the software, provided the copyright and permission notices are included.\n" +
                    "BSD 3-Clause License: redistribution and use are permitted provided the copyright notice, the list of conditions and the disclaimer are kept; the full text is at https://opensource.org/license/bsd-3-clause.\n" +
                    "SIL Open Font License 1.1: the fonts may be used, studied, modified and redistributed freely, as long as they are not sold by themselves; the full text is at https://openfontlicense.org.",
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
            } else {
                // App identity: icon, name and version.
                Column(Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // The app's identity block is centred because of the horizontalAlignment on
                    // its enclosing Column.
                    Text("🧭", fontSize = 44.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Moria", style = MaterialTheme.typography.headlineSmall)
                    // The version string is read from appVersion each time this recomposes.
                    Text("Version " + appVersion, color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyMedium)
                }
                ListGroup(title = "What it promises") {
                    GroupRow("Encrypted", "Conversations are encrypted end-to-end and stored on your device.")
                    GroupRow("Decentralised", "It runs between message nodes on the XMTP network, not one company's server.")
                    GroupRow("Self-custodial", "Your keys stay with you — no one, including us, can read your messages.")
                }
                // Help: get the beta, see what changed, report a problem or get in touch.
                ListGroup(title = "Help") {
                    // This row is composed only while offersIphoneBeta is true. When it is false,
                    // the Help group starts with What's new.
                    if (offersIphoneBeta) GroupRow("Get the iPhone app (beta)",
                        subtitle = "Ask for an invite to the TestFlight beta",
                        onClick = { nav.push(Route.BetaRequest) })
                    // The next two rows open the changes page and the contact page in the handler
                    // outside the app. Unlike the pushed routes, they add nothing to the
                    // navigator's stack.
                    GroupRow("What's new", subtitle = "What changed in each release",
                        onClick = { links.openUri("https://messenger.example/changes.html") })
                    GroupRow("Report a problem", subtitle = "Tell us what went wrong; you see everything that's sent",
                        onClick = { nav.push(Route.ReportProblem()) })
                    GroupRow("Contact us", subtitle = "messenger.example/contact", chevron = false,
                        onClick = { links.openUri("https://messenger.example/contact.html") })
                    }
                ListGroup(title = "Legal") {
                    GroupRow("Open-source licenses", "The projects Moria is built on",
                        onClick = { licenses = true })
                    GroupRow("Privacy policy", subtitle = "messenger.example/privacy", chevron = false,
                        onClick = { links.openUri("https://messenger.example/privacy.html") })
                }
                Spacer(Modifier.height(16.dp))
                // Settings is pushed on top of About rather than replacing it, so backing out of
                // Settings lands here again.
                TextButton(onClick = { nav.push(Route.Settings) }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Settings")
                }
            }
        }
    }
}

// "Join a project" with its own top bar.
@Composable
fun JoinProjectScreen() {
    // Reads the same shared navigator as AboutScreen. Both the top bar and the embedded Join flow
    // act on it.
    val nav = LocalNav.current
    Column(Modifier.fillMaxSize()) {
        // This top bar and the onBack passed to Join each pop a single entry, so leaving by either
        // path has the same effect.
        QTopBar("Join a project", onBack = { nav.pop() })
        // presentedInline is false because this screen provides its own top bar. Only onJoined
        // clears the history, so the user cannot navigate back into the join flow after joining.
        Join(
            onBack = { nav.pop() },
            // Joining replaces the whole back stack with Home.
            onJoined = { nav.replaceAll(Route.Home) },
            presentedInline = false
        )
    }
}

/** One project the app is built on, with its licence and copyright holders. */
private class Notice(val name: String, val licence: String, val holders: String)

// Licence notices for the projects the app is built on: (name, licence, holders).
private val Notices = listOf(
    Notice("Kotlin and kotlinx libraries", "Apache 2.0", "JetBrains s.r.o. and contributors"),
    Notice("Compose Multiplatform, Material 3, Material icons", "Apache 2.0",
        "JetBrains s.r.o., The Android Open Source Project"),
    Notice("AndroidX", "Apache 2.0", "The Android Open Source Project"),
    Notice("xmtp-android (org.xmtp:android)", "MIT", "XMTP Labs"),
    Notice("XMTPiOS (Swift package)", "MIT", "XMTP Labs"),
    Notice("libxmtp (MLS and transport core)", "MIT", "XMTP Labs"),
    Notice("OpenMLS (used by libxmtp)", "MIT", "OpenMLS Authors"),
    Notice("web3j", "Apache 2.0", "Web3 Labs Ltd"),
    Notice("QRose (QR codes)", "MIT", "Sam Rivera"),
    Notice("Google code scanner (ML Kit, Android)", "Google APIs Terms of Service", "Google LLC"),
    Notice("Bouncy Castle (via web3j)", "MIT", "Legion of the Bouncy Castle Inc."),
    Notice("LiveKit client SDKs: livekit-android, client-sdk-swift, livekit-ffi (calls)",
        "Apache 2.0", "LiveKit, Inc."),
    Notice("WebRTC (webrtc-sdk builds, used by the call library)", "BSD 3-Clause",
        "The WebRTC project authors"),
    Notice("audioswitch (Android, used by the call library)", "Apache 2.0", "Twilio, Inc."),
    Notice("OkHttp and Okio (Android, used by the call library)", "Apache 2.0", "Square, Inc."),
    Notice("Protocol Buffers (used by the call library)", "BSD 3-Clause", "Google Inc."),
    Notice("Dagger and android-jain-sip-ri (Android, used by the call library)", "Apache 2.0",
        "The Dagger Authors; NIST and the JAIN-SIP contributors"),
    Notice("JWTDecode.Android and semver4j (Android, used by the call library)", "MIT",
        "Auth0, Inc.; Alex Morgan"),
    Notice("BIP-39 English word list", "MIT", "Bitcoin Improvement Proposals authors"),
    Notice("Inter (typeface)", "SIL Open Font License 1.1", "The Inter Project Authors"),
    Notice("Inter Tight (typeface)", "SIL Open Font License 1.1", "The Inter Project Authors"),
    Notice("JetBrains Mono (typeface)", "SIL Open Font License 1.1", "The JetBrains Mono Project Authors"),
    Notice("Vazirmatn (typeface)", "SIL Open Font License 1.1", "The Vazirmatn Project Authors"),
    Notice("Node.js host: @xmtp/node-sdk, viem, @modelcontextprotocol/sdk", "MIT", "XMTP Labs, wevm, Anthropic"),
    Notice("OpenJDK runtime (Eclipse Temurin), Mac and Linux apps", "GPL 2.0 with the Classpath Exception",
        "Oracle and/or its affiliates, and contributors"),
    Notice("Node.js, Mac and Linux apps", "MIT and bundled components' licences",
        "Node.js contributors, Joyent, Inc. and other Node contributors"),
)
