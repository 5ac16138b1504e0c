/*
 * Runs a multi-screen onboarding flow that connects an agent or pairs a computer, with the current
 * screen held in one remembered Step value. Each screen is a branch of one when over the
 * AnimatedContent target state, and buttons move between screens by assigning step. Calls to
 * MoriaCore run in coroutines from the composition's scope, and one shared busy flag drives the
 * button spinners. The AI app path goes from picking an app to naming the agent, then asks core
 * for an enrollment token and shows the instruction to paste. The computer path waits for the
 * computer's enrollment request, then shows a match code before pairing.
 */
package im.moria.app.feature.connect

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.moria.app.LocalCore
import im.moria.app.core.MoriaCore
import im.moria.app.core.net.Endpoints
import im.moria.app.core.net.enrollManualSteps
import im.moria.app.model.Agent
import im.moria.app.model.AgentSource
import im.moria.app.model.AiApp
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.Host
import im.moria.app.model.PrincipalKind
import im.moria.app.model.driveKindFor
import im.moria.app.nav.LocalNav
import im.moria.app.rememberShareText
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.ChoiceRow
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.EgressChip
import im.moria.app.ui.MatchCode
import im.moria.app.ui.Panel
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import im.moria.app.ui.SectionLabel
import kotlinx.coroutines.launch

/** The screens of the connect flow. */
sealed interface Step {
    data object Choose : Step
    data object PickApp : Step
    data object HostInstall : Step
    data object Sdk : Step
    data class Details(val app: AiApp) : Step
    data class Instructions(val app: AiApp, val token: EnrollmentToken, val details: EnrollDetails) : Step
    data class Review(val requestId: String) : Step
    data class HostReview(val requestId: String) : Step
    data class HostPaired(val host: Host) : Step
    data class Ready(val agent: Agent) : Step
}

/**
 * Connects an agent: through an AI app the user already has, through agents
 * run on a paired computer, or through the user's own code. Every road ends
 * with an enrolled agent or a paired computer.
 */
@Composable
fun ConnectAgentFlow(
    core: MoriaCore,
    onFinished: (Agent?) -> Unit,
    onSkip: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Collected state that recomposes this flow whenever core publishes a change; the review and
    // pairing screens look their request up in its enrollments list on every recomposition, and
    // the pairing screen watches it for the computer's join request.
    val wsState = core.state.collectAsStateWithLifecycle()
    val ws by wsState
    // Coroutines launched from this scope belong to the composition, so a request still running is
    // cancelled when the whole flow leaves the screen.
    val scope = rememberCoroutineScope()

    // Plain remember keeps the step across recompositions but not when the composition itself is
    // recreated; every navigation in this flow is an assignment to this one variable.
    val stepState = remember { mutableStateOf<Step>(Step.Choose) }
    var step by stepState
    // Set while a request started from one of the buttons is running.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Why the last request from this step failed; a new step starts without one.
    val failureState = remember(step) { mutableStateOf<String?>(null) }

    // Once a non-computer enrollment for the instructed app shows up, switch to reviewing the latest one.
    val instructionsForApp = step as? Step.Instructions
    // Keyed on both the enrollment list and the current Instructions step, so it reruns when
    // either changes; on any other step instructionsForApp is null and the effect does nothing.
    LaunchedEffect(ws.enrollments, instructionsForApp) {
        instructionsForApp?.let { instr ->
            val id = ws.enrollments.lastOrNull { it.app == instr.app && !it.computer }?.id
            // The step moves forward only when a match exists; with several matches, lastOrNull
            // takes the one that comes last in the list.
            if (id != null) step = Step.Review(id)
        }
    }

    // Both enter and exit slide to the left, so going Back animates the same way as going forward.
    // Each branch reads the target state passed in as s rather than step, so an outgoing screen
    // keeps drawing its own data while it slides away.
    AnimatedContent(
        targetState = step,
        modifier = modifier,
        transitionSpec = { slideIntoContainer(SlideDirection.Left) togetherWith slideOutOfContainer(SlideDirection.Left) },
    ) { s ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Branches matched with is carry data, such as the chosen app, a token or a request
            // id; the others are single objects.
            when (s) {
                Step.Choose -> {
                    // Entry screen: each of the three rows only assigns step and starts no work.
                    Title(
                        "Bring your first agent",
                        "An agent is an AI that joins your chats with its own identity. You stay in control of what it can do."
                    )
                    // Leads to the app picker, which starts the enrollment path that ends on the
                    // Ready screen.
                    ChoiceRow(
                        Icons.Outlined.Terminal,
                        "Use an AI app you already have",
                        "Claude Code, Codex, Gemini CLI, Junie, or any app that supports MCP. " +
                            "You paste one message and it sets itself up.",
                        onClick = { step = Step.PickApp },
                        badge = "Easiest, about a minute",
                    )
                    Spacer(Modifier.height(12.dp))
                    // Leads to pairing a computer, which ends on the HostPaired screen rather than
                    // with an agent.
                    ChoiceRow(
                        Icons.Outlined.Computer,
                        "Run agents on your computer",
                        "Install a small helper, then choose Claude, OpenAI, Gemini, " +
                            "or a model that runs on your own machine.",
                        onClick = { step = Step.HostInstall },
                    )
                    Spacer(Modifier.height(12.dp))
                    // Shows library setup only; its own button sends the user back into the app
                    // picker to get a code.
                    ChoiceRow(
                        Icons.Outlined.Code,
                        "Build your own agent",
                        "Use the Python, TypeScript or Kotlin library.",
                        onClick = { step = Step.Sdk },
                    )
                    // The skip link appears only when the caller passes onSkip, so a caller can
                    // make this step required by leaving it null.
                    if (onSkip != null) {
                        Spacer(Modifier.height(16.dp))
                        TextButton(onClick = onSkip, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            Text("Skip for now")
                        }
                    }
                }

                // Picker screen: nothing here talks to core, and the only way forward is the Next
                // button.
                Step.PickApp -> {
                    Back { step = Step.Choose }
                    Title(
                        "Which app?",
                        "Next you name the agent. Then we make a one-time code and a " +
                            "message to paste into the app."
                    )

                    // Remembered inside this branch, so the choice is dropped once the screen
                    // leaves composition; coming Back from the name screen shows no app selected.
                    var picked by remember { mutableStateOf<AiApp?>(null) }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // One chip per AiApp entry, in the enum's declaration order; selecting a
                        // chip replaces the previous pick, so at most one is ever selected.
                        AiApp.entries.forEach { app ->
                            FilterChip(
                                selected = picked == app,
                                onClick = { picked = app },
                                label = { Text(app.label) },
                            )
                        }
                    }

                    // The data-flow notice appears only after a pick, because it depends on that
                    // app's default egress and vendor.
                    picked?.let { app ->
                        Spacer(Modifier.height(16.dp))
                        EgressChip(app.defaultEgress, app.vendor, false)
                        Spacer(Modifier.height(4.dp))
                        // Only Egress.Local gets the stays-on-your-machine wording; every other
                        // egress names the vendor that receives what the agent reads.
                        Text(
                            text = if (app.defaultEgress == Egress.Local)
                                "Set it to a local model and nothing leaves your machine."
                            else
                                "${app.label} sends what the agent reads to ${app.vendor}. " +
                                    "People in your chats will see this.",
                            color = Q.colors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    Spacer(Modifier.height(24.dp))
                    // Disabled until an app is picked; the onClick also checks picked through let,
                    // so it never builds Details without an app.
                    PrimaryButton(
                        "Next",
                        onClick = { picked?.let { step = Step.Details(it) } },
                        enabled = picked != null,
                    )
                }

                is Step.Details -> {
                    // Going back rebuilds the picker with no selection, because the picker's
                    // remembered pick is gone by then.
                    Back { step = Step.PickApp }
                    Title(
                        "Name your agent",
                        "This goes into the message, so ${s.app.label} can set itself " +
                            "up without asking you."
                    )

                    // The fields start over whenever another app is picked.
                    // The three fields are keyed on the app, and they also start again whenever
                    // this screen is re-entered, since returning builds a fresh Details screen.
                    val nameState = remember(s.app) { mutableStateOf(suggestedName(s.app)) }
                    val modelState = remember(s.app) { mutableStateOf("") }
                    val bioState = remember(s.app) { mutableStateOf("") }
                    var name by nameState
                    var model by modelState
                    var bio by bioState

                    // Validity is a full match of the whole name against EnrollDetails.NAME,
                    // recomputed on every keystroke; it gates the create button below.
                    val nameOk = EnrollDetails.NAME matches name

                    // Input is cleaned as it is typed: lowercased, then stripped to a-z, 0-9,
                    // underscore and hyphen, then cut to 32 characters. Typing "My Bot!" leaves
                    // "mybot". Lowercasing first keeps capital letters as their lowercase form
                    // instead of dropping them.
                    SectionLabel("Username")
                    // The error outline appears only for a non-empty name that fails the pattern.
                    // An empty name shows no error, yet it still keeps the create button disabled
                    // when it fails the pattern.
                    OutlinedTextField(
                        value = name,
                        onValueChange = {
                            name = it.lowercase()
                                .filter { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '-' }
                                .take(32)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        prefix = { Text("@") },
                        supportingText = { Text("Lowercase letters, numbers, _ and -.") },
                        isError = name.isNotEmpty() && !nameOk,
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                    )

                    // Capped at 64 characters; the placeholder shows the app's default model, but
                    // that default is never stored. A blank entry is sent as empty.
                    SectionLabel("Model")
                    OutlinedTextField(
                        value = model,
                        onValueChange = { model = it.take(64) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(s.app.defaultModel) },
                        supportingText = {
                            Text(
                                "Optional. Leave it empty and ${s.app.label} fills in the " +
                                    "model it runs."
                            )
                        },
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                    )

                    // Capped at 280 characters by take, which counts UTF-16 units, so some emoji
                    // use two of the limit.
                    SectionLabel("What it's for")
                    OutlinedTextField(
                        value = bio,
                        onValueChange = { bio = it.take(280) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("What it helps with") },
                        supportingText = { Text("Up to 280 characters.") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        singleLine = false,
                        maxLines = 4,
                        minLines = 2,
                        shape = MaterialTheme.shapes.medium,
                    )

                    // Plain guidance text; it changes no state.
                    Spacer(Modifier.height(8.dp))
                    Panel {
                        Text(
                            "Paste the message into ${s.app.label} on the computer where the " +
                                "agent will run. Claude on the web or in the phone app can't " +
                                "run Moria agents.",
                            color = Q.colors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Enabled by name validity alone. The busy flag only switches the button into
                    // its loading look.
                    Spacer(Modifier.height(24.dp))
                    PrimaryButton(
                        "Create one-time code",
                        onClick = {
                            // Values are read when the button is pressed; the step moves to
                            // Instructions only when the core returns a token.
                            submitEnrollment(scope, nameState, modelState, bioState, s, core, busyState, stepState, failureState)
                        },
                        enabled = nameOk,
                        loading = busy,
                    )
                }

                is Step.Instructions -> {
                    // Stops core waiting for this enrollment before returning, so leaving the
                    // screen ends the wait. Returning rebuilds the name screen for the same app
                    // with fresh fields.
                    Back { stopWaitingAndShowDetails(core, s, stepState) }
                    Title(
                        "Paste this into ${s.app.label}",
                        "It installs a small bridge, then asks to join. Your keys stay " +
                            "in the bridge. The AI never sees them."
                    )
                    // The token's ready-made instruction is the text the user pastes into the app.
                    CopyBlock(s.token.instruction)
                    // Spacer before the share action.
                    Spacer(Modifier.height(8.dp))
                    // Remembered share action; the Share button hands it the same instruction text
                    // as the copy block.
                    val share = rememberShareText()
                    // Shares exactly the copied text, so both routes deliver the same instruction.
                    TextButton(onClick = { share(s.token.instruction) }) { Text("Share") }

                    // Waiting indicator; the flow moves on to Review by itself once the app's
                    // request arrives.
                    Spacer(Modifier.height(20.dp))
                    // The expiry shown comes from the token, so this text stays correct if the
                    // server changes the lifetime.
                    Panel {
                        // Row holding the spinner beside the waiting text.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Indeterminate spinner; it shows no real progress.
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            // Gap between the spinner and the text.
                            Spacer(Modifier.width(12.dp))
                            // Column stacking the waiting title over the expiry line.
                            Column {
                                // Names the chosen app as the one being waited on.
                                Text(
                                    "Waiting for ${s.app.label}",
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // Shows expiresInMinutes from the token as it is, without counting
                                // down.
                                Text(
                                    "The code works once and expires in ${s.token.expiresInMinutes} minutes.",
                                    color = Q.colors.inkSoft,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }

                    // Spacer before the manual-steps toggle.
                    Spacer(Modifier.height(16.dp))
                    // Local to this screen and starts hidden every time it is shown.
                    var help by remember { mutableStateOf(false) }
                    // The button toggles, and its label follows the current state.
                    TextButton(onClick = { help = !help }) {
                        // Label depends only on help.
                        Text(if (help) "Hide manual steps" else "It isn't working")
                    }
                    // Manual steps are composed only while help is true.
                    if (help) {
                        // Tells the user to run the steps on the computer where the agent runs.
                        Text(
                            "Run these yourself in a terminal on the same computer:",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Spacer before the steps.
                        Spacer(Modifier.height(8.dp))
                        // Without manual steps from the token, build them here.
                        CopyBlock(
                            s.token.manual.ifEmpty {
                                // Used only when the token's manual text is empty. The steps are
                                // then built locally from the token string, the app's runtime, the
                                // public endpoint and the details entered earlier.
                                enrollManualSteps(s.token.token, s.app.runtime, Endpoints.PUBLIC, s.details)
                            }
                        )
                    }
                }

                is Step.Review -> {
                    // Looked up by id on every recomposition, so the screen follows the request's
                    // live state and turns into the gone screen once it leaves the list.
                    val req = ws.enrollments.firstOrNull { it.id == s.requestId }
                    // A missing request means it left the enrollments list, for example after
                    // being answered from another device.
                    if (req == null) {
                        // Explains why the request is missing.
                        Title("This request is gone", "It was approved or denied somewhere else.")
                        // Goes back to the start and clears nothing.
                        PrimaryButton("Back", onClick = { step = Step.Choose })
                    } else {
                        // Top spacing before the review content.
                        Spacer(Modifier.height(8.dp))
                        // The review content gets the conversation list and the shared busy flag;
                        // granting and denying are handled in the callbacks below.
                        EnrollmentReviewContent(
                            request = req,
                            conversations = ws.conversations,
                            busy = busy,
                            onGrant = { grant ->
                                scope.launch {
                                    // approveEnrollment returns the agent that the Ready screen
                                    // shows. On failure the step stays put, and busy clears.
                                    approveEnrollment(core, req, grant, busyState, stepState, failureState)
                                }
                            },
                            onDeny = {
                                scope.launch {
                                    // Deny does not set busy, and the step returns to the start
                                    // only after core's deny call returns.
                                    denyEnrollment(core, req, stepState, failureState)
                                }
                            },
                        )
                    }
                }

                // Pairing screen: the pairing code and the wait are tied to this branch being
                // composed.
                Step.HostInstall -> {
                    // Stops waiting before leaving, so the pending pairing does not outlive the
                    // screen.
                    Back { core.stopWaitingForEnrollment(); step = Step.Choose }
                    // Title text only.
                    Title(
                        "Pair your computer",
                        "Your agents run there with your keys and models. Once paired, " +
                            "you see and control them from this phone."
                    )

                    // Starts null, while the code is still being made, and is set once core
                    // returns.
                    val tokenState = remember { mutableStateOf<EnrollmentToken?>(null) }
                    val token by tokenState
                    // Holds the error text that core reports through the callback. While it stays
                    // null and there is no token, a spinner shows.
                    val failedState = remember { mutableStateOf<String?>(null) }
                    val failed by failedState

                    // Creates the pairing code and waits for the computer to ask to join.
                    LaunchedEffect(Unit) {
                        // Runs once each time this screen is entered and is cancelled when it
                        // leaves, so coming back starts a new wait. The result becomes the token,
                        // and an error becomes the failure text.
                        createHostPairing(core, tokenState, failedState)
                    }

                    // Read here so the effect below restarts whenever the enrollments list
                    // changes.
                    val enrollments = ws.enrollments
                    // Restarts when the list or the token changes. The computer's request moves the
                    // flow to HostReview, so the screen advances by itself once the computer asks
                    // to join.
                    LaunchedEffect(enrollments, token) {
                        showHostReview(tokenState, wsState, stepState)
                    }

                    // Numbered heading for the install step.
                    Numbered(1, "Install moria on the computer")
                    // Copyable install command; it is plain text and is not run from the app.
                    CopyBlock("curl -fsSL https://downloads.example/cli | sh")
                    // Alternative install shown as plain text.
                    Text(
                        "Or: npm install -g moria-im",
                        modifier = Modifier.padding(top = 6.dp),
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // The text for step two is shown only once a token exists.
                    Numbered(2, "Run this there")
                    // With a token, shows its instruction and a waiting panel. Without one, shows
                    // the error if core reported it, otherwise a spinner.
                    token?.let { t ->
                        CopyBlock(t.instruction)
                        // Spacer before the waiting panel.
                        Spacer(Modifier.height(16.dp))
                        // Same waiting panel as on the app path, with this token's expiry.
                        Panel {
                            // Row holding the spinner beside the waiting text.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Indeterminate spinner.
                                CircularProgressIndicator(
                                    Modifier.size(18.dp),
                                    strokeWidth = 2.dp
                                )
                                // Gap between the spinner and the text.
                                Spacer(Modifier.width(12.dp))
                                // Column stacking the waiting title over the expiry line.
                                Column {
                                    // Waiting title for the computer.
                                    Text(
                                        "Waiting for your computer",
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    // Expiry text comes from the token.
                                    Text(
                                        "The code works once and expires in ${t.expiresInMinutes} minutes.",
                                        color = Q.colors.inkSoft,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    } ?: when {
                        // The failure text is shown as core reported it, after a fixed prefix.
                        failed != null -> Text(
                            "Couldn't make a code: $failed",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        else -> CircularProgressIndicator(Modifier.size(24.dp))
                    }
                }

                is Step.HostReview -> {
                    // Read from live state each recomposition, so an expired or answered request
                    // shows the gone screen.
                    val req = ws.enrollments.firstOrNull { it.id == s.requestId }
                    // Back stops waiting even when the request is already gone.
                    Back { core.stopWaitingForEnrollment(); step = Step.Choose }

                    // A missing request can also mean the code expired.
                    if (req == null) {
                        // Explains the missing request.
                        Title("This request is gone", "It was answered somewhere else, or the code expired.")
                        // Returns to the start without calling core.
                        PrimaryButton("Back", onClick = { step = Step.Choose })
                    } else {
                        // The subtitle adds the machine name only when it is non-blank and differs
                        // from the proposed name. With proposedName "studio" and machine "studio"
                        // it reads "studio.", and with machine "mini" it reads "studio, mini.".
                        Title(
                            "Is this your computer?",
                            "${req.proposedName}${if (req.machine.isNotBlank() && req.machine != req.proposedName) ", ${req.machine}" else ""}. " +
                                "Check that the terminal shows the same four emoji.",
                        )
                        // The user compares this code with the one on the computer's terminal
                        // before choosing a button.
                        MatchCode(req.matchCode)

                        // Spacer before the explanation.
                        Spacer(Modifier.height(12.dp))
                        // Explains what pairing allows.
                        Text(
                            "Pairing lets it run agents for you and lets this phone see and control them. It can't read your chats.",
                            color = Q.colors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )

                        // Spacer before the buttons.
                        Spacer(Modifier.height(24.dp))
                        // Only this button shows the busy state; the reject button below has none.
                        PrimaryButton(
                            "They match, pair it",
                            onClick = {
                                scope.launch {
                                    // Shows loading while the pairing runs; it returns the host
                                    // that the HostPaired screen names. On failure the screen
                                    // stays, and busy clears.
                                    approveHostPairing(busyState, core, req, stepState, failureState)
                                }
                            },
                            loading = busy,
                        )
                        // Spacer between the two buttons.
                        Spacer(Modifier.height(10.dp))
                        // Reject path.
                        SecondaryButton(
                            "They don't match",
                            onClick = {
                                scope.launch {
                                    // Returns to the start only after the deny returns.
                                    denyEnrollment(core, req, stepState, failureState)
                                }
                            },
                        )
                    }
                }

                is Step.HostPaired -> {
                    // End screen of the computer path; it has no Back, so the user can only
                    // finish.
                    Spacer(Modifier.height(32.dp))
                    // Decorative icon with no content description.
                    Icon(
                        Icons.Outlined.Computer, contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = Q.colors.agent,
                    )
                    // Spacer under the icon.
                    Spacer(Modifier.height(16.dp))
                    // Uses the host name returned by the pairing.
                    Text(
                        "${s.host.name} is paired",
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // Spacer before the next-steps text.
                    Spacer(Modifier.height(6.dp))
                    // Instruction text only; nothing here restarts anything.
                    Text(
                        "Restart moria there to finish (moria service install, or moria run). " +
                            "Then see what runs on it, pause agents and change how they work " +
                            "in Settings → Computers.",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Spacer before Done.
                    Spacer(Modifier.height(32.dp))
                    // Finishes with null because pairing a computer produces no single agent.
                    PrimaryButton("Done", onClick = { onFinished(null) })
                }

                // Library screen: all text and copy blocks, with no calls to core.
                Step.Sdk -> {
                    // Back to the start.
                    Back { step = Step.Choose }
                    // Title and subtitle.
                    Title(
                        "Build your own agent",
                        "Install the library, then enroll with a one-time code from the Agents tab.",
                    )
                    // Python heading.
                    Text("Python", style = MaterialTheme.typography.titleSmall)
                    // Spacer under the heading.
                    Spacer(Modifier.height(6.dp))
                    // Copyable install command.
                    CopyBlock("pip install moria-agent")
                    // Spacer before the sample.
                    Spacer(Modifier.height(12.dp))
                    // Sample Python shown as copyable text; the \n escapes make its line breaks
                    // and indentation.
                    CopyBlock(
                        "from moria_agent import Agent, on_mention\n\n" +
                            "agent = Agent.from_keychain()\n\n" +
                            "@on_mention\n" +
                            "async def reply(ctx):\n" +
                            "    await ctx.reply(\"Hello from my agent\")\n\n" +
                            "agent.run()"
                    )
                    // Spacer before the TypeScript part.
                    Spacer(Modifier.height(12.dp))
                    // TypeScript heading.
                    Text("TypeScript", style = MaterialTheme.typography.titleSmall)
                    // Spacer under the heading.
                    Spacer(Modifier.height(6.dp))
                    // Copyable install command.
                    CopyBlock("npm install -g @moria/agent")

                    // Spacer before the button.
                    Spacer(Modifier.height(20.dp))
                    // Sends the user into the same app picker and enrollment path as the first
                    // choice.
                    PrimaryButton("Get a one-time code", onClick = { step = Step.PickApp })
                }

                is Step.Ready -> {
                    // End screen of the enrollment path, showing the agent returned by
                    // approveEnrollment.
                    Spacer(Modifier.height(32.dp))
                    // The avatar gets the agent's egress and id, along with its name.
                    Avatar(s.agent.name, PrincipalKind.Agent, 72.dp, s.agent.egress, id = s.agent.id)
                    // Spacer under the avatar.
                    Spacer(Modifier.height(16.dp))
                    // Uses the agent's name as returned.
                    Text(
                        "${s.agent.name} is ready",
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // Spacer before the help text.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        buildString {
                            // Names the agent as it appears in mentions.
                            append("Mention @").append(s.agent.name).append(" in a chat ")
                            // Fixed sentence.
                            append("to ask it something, or assign it a task. ")
                            // Fixed sentence.
                            append("It'll ask you before doing anything that changes things.")
                            // Only AiApp-sourced agents get the note about an open session.
                            if (s.agent.source == AgentSource.AiApp) {
                                // Left unterminated on purpose: one of the two branches below adds
                                // the ending.
                                append(" It answers while its session in the app is open and listening")
                                // When driveKindFor gives a value for the runtime, a command
                                // follows with the name lowercased. When it gives null, the
                                // sentence just ends with a period.
                                driveKindFor(s.agent.runtime)
                                    ?.let { append("; to have it answer by itself, run moria agent set ${s.agent.name.lowercase()} --drive $it --workdir <folder> on that computer.") }
                                    ?: append(".")
                            }
                        },
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Spacer before the egress chip.
                    Spacer(Modifier.height(12.dp))
                    // Shows where the agent's data goes, using its egress and vendor.
                    EgressChip(s.agent.egress, s.agent.egressVendor, false)
                    // Spacer before the buttons.
                    Spacer(Modifier.height(32.dp))
                    // Finishes the flow with the approved agent.
                    PrimaryButton("Continue", onClick = { onFinished(s.agent) })
                    // Spacer before the secondary action.
                    Spacer(Modifier.height(8.dp))
                    // Restarts at the first screen without calling onFinished, so more than one
                    // agent can be connected in one visit.
                    TextButton(
                        onClick = { step = Step.Choose },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) {
                        // Label for restarting.
                        Text("Choose another")
                    }
                }
            }
            failureState.value?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
        }
    }
}


/**
 * Heading plus softer body text, with fixed spacing above, between and below.
 */
@Composable
private fun Title(title: String, body: String) {
    Spacer(Modifier.height(12.dp))
    Text(text = title, style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(6.dp))
    Text(text = body, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun Back(onClick: () -> Unit) {
    // Zero horizontal padding lines the arrow up with the column's left edge.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 0.dp)) { Text("\u2190 Back") }
}

/**
 * Step heading with the number in a small primary-colored badge, followed by the step title.
 */
@Composable
private fun Numbered(n: Int, text: String) {
    Row(
        Modifier.padding(top = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primary) {
            Text(
                "$n",
                Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

/** Route screen: top bar around the flow; going back or finishing the flow pops the route. */
@Composable
fun ConnectAgentScreen() {
    val nav = LocalNav.current
    Column(Modifier.fillMaxSize()) {
        // remember(nav) keeps one callback instance across recompositions until nav changes.
        QTopBar(title = "Connect an agent", onBack = remember(nav) { { nav.pop() } })
        // The flow's result argument is ignored; finishing always just pops.
        ConnectAgentFlow(core = LocalCore.current, onFinished = remember(nav) { { _ -> nav.pop() } })
    }
}

/**
 * Other gives "assistant", any runtime starting with "claude" collapses to "claude" (say
 * "claude-x" becomes "claude"), and other runtimes are used as-is.
 */
private fun suggestedName(app: AiApp): String =
    when {
        app == AiApp.Other -> "assistant"
        app.runtime.startsWith("claude") -> "claude"
        else -> app.runtime
    }

// Helpers that submit the enrollment and stop waiting for it.

private fun submitEnrollment(
    scope: kotlinx.coroutines.CoroutineScope,
    nameState: androidx.compose.runtime.MutableState<String>,
    modelState: androidx.compose.runtime.MutableState<String>,
    bioState: androidx.compose.runtime.MutableState<String>,
    s: Step, core: MoriaCore,
    busyState: androidx.compose.runtime.MutableState<Boolean>,
    stepState: androidx.compose.runtime.MutableState<Step>,
    failureState: androidx.compose.runtime.MutableState<String?>,
) {
    // The values are read once, here, so edits made after submitting do not change this request.
    // Model and bio are trimmed but the name is not: a model of "  gpt " is sent as "gpt".
    val details = EnrollDetails(nameState.value, modelState.value.trim(), bioState.value.trim())
    // Returns before the enrollment finishes, and the coroutine is cancelled if scope is
    // cancelled.
    scope.launch { requestEnrollmentToken(s, core, details, busyState, stepState, failureState) }
}
private fun stopWaitingAndShowDetails(
    core: MoriaCore,
    s: Step,
    stepState: androidx.compose.runtime.MutableState<Step>,
) {
    core.stopWaitingForEnrollment()
    // The caller must pass an Instructions step, because the cast throws ClassCastException for
    // any other Step.
    stepState.value = Step.Details((s as Step.Instructions).app)
}
