package com.lormedor.ocremote.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.lormedor.ocremote.App
import com.lormedor.ocremote.data.ModelRef
import com.lormedor.ocremote.ui.components.Pill
import com.lormedor.ocremote.ui.components.activityText
import com.lormedor.ocremote.ui.theme.OC
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Voice mode: a full-screen, hands-free conversational loop over the same agent session — talk, it
 * works, it speaks back, you talk again. It reuses the agent turn and its reduced activity line, adds
 * a [VoiceOrb] for state, and offers any pending tool permission for approval right in the mode.
 */

/**
 * Prepare a model reply for the ear: strip the markdown/code that would be read aloud as noise
 * (symbols, backticks, table pipes, URLs) and cap the length so a long answer doesn't talk for a
 * minute. The full reply stays on screen; this is only the spoken rendition.
 */
internal fun speakable(md: String): String {
    // Order matters here. Fences go before inline code so the single-backtick rule never sees
    // triple backticks. Links go before bare URLs so a labelled link keeps its label instead of
    // becoming "a link".
    var s = md
    // Drop fenced code entirely — it reads as nonsense; the text + code block are on screen.
    s = s.replace(Regex("```[\\s\\S]*?```"), " (code is on the screen) ")
    // Inline code → just the contents, markers gone.
    s = s.replace(Regex("`([^`]+)`"), "$1")
    // Images/links → keep the label, drop the URL.
    s = s.replace(Regex("!?\\[([^\\]]*)]\\([^)]*\\)"), "$1")
    // Headers / bullets / table rows → plain words.
    s = s.replace(Regex("(?m)^\\s{0,3}#{1,6}\\s*"), "")
    // The bullet marker must be followed by whitespace, so a line opening with "**bold**" is not
    // taken as a list item.
    s = s.replace(Regex("(?m)^\\s*[-*+]\\s+"), "")
    // Table rows are removed whole, cell text included, and the separator row goes with them.
    s = s.replace(Regex("(?m)^\\s*\\|.*\\|\\s*$"), "")
    // Emphasis + stray formatting characters.
    s = s.replace("**", "").replace("__", "").replace("*", "").replace("~~", "")
    // Bare URLs out; collapse whitespace/newlines into spoken pauses.
    s = s.replace(Regex("https?://\\S+"), "a link")
    // Paragraph breaks are handled before single newlines, so "a\n\nb\nc" becomes "a. b c".
    // Swapping the two calls would turn every break into a plain space.
    s = s.replace(Regex("\\n{2,}"), ". ").replace("\n", " ")
    // Runs last to squeeze the extra spaces the earlier replacements leave behind, such as around
    // " (code is on the screen) ".
    s = s.replace(Regex("\\s{2,}"), " ").trim()
    // Cap: speak the first ~1400 chars at a sentence boundary, then hand off to the screen.
    if (s.length > 1400) {
        // Worked example: a 3000-char reply whose last ". " before char 1400 sits at 1350 keeps
        // 1350 chars plus the closing sentence. If the first 1400 chars hold no ". ",
        // substringBeforeLast returns all of them, so the cut can land mid-word.
        s = s.take(1400).substringBeforeLast(". ") + ". The rest is on the screen."
    }
    return s
}

/** True when the text holds Bangla-script characters. */
internal fun hasBangla(s: String): Boolean = s.any { it.code in 0x0980..0x09FF }

@Composable
fun VoiceModeDialog(
    sessionId: String,
    dir: String,
    model: ModelRef?,
    agent: String?,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val app = App.instance

    // The hands-free loop. Built once per voice-mode session (remembered so recomposition doesn't
    // recreate it).
    val conv = remember {
        // The two lambdas close over the model and agent values from the composition that built
        // conv. Later recompositions do not rebuild them.
        VoiceConversation(ctx, sessionId, dir, { model }, { agent })
    }
    var permitted by remember {
        // Checked up front so an already-granted permission starts the loop without showing the
        // system prompt.
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        permitted = ok
        // Denial ends voice mode, because the loop has nothing to listen with.
        if (!ok) {
            onClose()
        }
    }
    // Keyed on permitted, so this runs once on entry and again when the grant flips it to true.
    // The loop starts only once the mic is allowed.
    LaunchedEffect(permitted) {
        if (permitted) {
            conv.start(scope)
        } else {
            ask.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Pairs with conv.start: leaving the dialog by any path stops the loop.
    DisposableEffect(Unit) {
        onDispose { conv.stop() }
    }
    // Small haptic when the orb starts speaking or starts hearing you — so the loop is felt
    // without looking.
    LaunchedEffect(conv.phase) {
        // Keyed on phase, so this fires once for each entry into Speaking or Hearing, not on every
        // recomposition.
        if (conv.phase == VoicePhase.Speaking || conv.phase == VoicePhase.Hearing) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }

    // Live agent activity for this session (the same reduced phrase the chat pill shows) + any
    // permission now waiting on it, offered below as approve / deny buttons.
    val activity by app.state.activity.collectAsState()
    val permissions by app.state.permissions.collectAsState()
    // Only the first permission belonging to this session is offered. Permissions for other
    // sessions are ignored here.
    val pending = permissions.values.firstOrNull { it.sessionId == sessionId }
    val cs = MaterialTheme.colorScheme

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF07090C), Color(0xFF0D1A17), Color(0xFF07090C)))).systemBarsPadding(),
        ) {
            Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Voice", color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    Pill(if (conv.speak) "Speaks: on" else "Speaks: off", onClick = conv::toggleSpeak)
                    Spacer(Modifier.size(8.dp))
                    Pill(
                        when {
                            conv.language.startsWith("bn") -> "বাংলা"
                            conv.language.startsWith("en") -> "English"
                            else -> "Auto"
                        },
                        onClick = {
                            conv.language = when {
                                // The cycle runs bn-BD, then en-US, then auto, then back to bn-BD.
                                // Any value not starting with "bn" or "en" displays as Auto, and
                                // its next tap gives bn-BD.
                                conv.language.startsWith("bn") -> "en-US"
                                conv.language.startsWith("en") -> "auto"
                                else -> "bn-BD"
                            }
                            app.store.setVoiceLanguage(conv.language)
                        },
                    )
                }
                // Together with the reply box's weight of 1, the free height splits 0.6 : 1
                // between this gap and the reply.
                Spacer(Modifier.weight(0.6f))

                // What you said, big and calm — the other side of the conversation.
                val userLine = conv.you
                AnimatedContent(targetState = userLine, transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(200)) }, label = "you") {
                    Text(
                        it,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge.copy(lineHeight = 30.sp, fontWeight = FontWeight.Medium),
                        textAlign = TextAlign.Center,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
                conv.engine?.let {
                    Text("heard by $it", color = Color.White.copy(alpha = 0.35f), style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(24.dp))

                // The orb — animated, and tappable so you can cut it off or take the mic.
                VoiceOrb(
                    phase = conv.phase,
                    level = conv.level,
                    modifier = Modifier.size(240.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = conv::tap),
                )
                Spacer(Modifier.height(20.dp))

                // Status line — what the system is doing, honestly ("Thinking…" / the real activity).
                AnimatedContent(
                    targetState = when (conv.phase) {
                        VoicePhase.Starting -> "Starting…"
                        VoicePhase.Listening -> "Listening — just talk"
                        VoicePhase.Hearing -> "Listening… (tap to send now)"
                        VoicePhase.Transcribing -> "Got it…"
                        // activityText can yield null, for example when there is no activity for
                        // this session, so "Thinking…" is the fallback.
                        VoicePhase.Thinking -> activityText(activity[sessionId]) ?: "Thinking…"
                        VoicePhase.NeedsYou -> "Needs your approval"
                        VoicePhase.Speaking -> "Speaking — tap to interrupt"
                        VoicePhase.Paused -> "Microphone paused"
                        VoicePhase.Error -> conv.note ?: "Something went wrong"
                    },
                    transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(150)) },
                    label = "status",
                ) { Text(it, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center) }

                // Permission — answered by tap right here, so a hands-free session doesn't stall.
                if (conv.phase == VoicePhase.NeedsYou && pending != null) {
                    // The approve/deny buttons need both the NeedsYou phase and a matching pending
                    // entry. Without the entry, only the status line shows.
                    Spacer(Modifier.height(10.dp))
                    Text(pending.title, color = Color.White.copy(alpha = 0.7f), textAlign = TextAlign.Center, maxLines = 3, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(onClick = { scope.launch { runCatching { app.state.replyPermission(pending, "reject") } } }) { Text("Deny") }
                        Button(onClick = { scope.launch { runCatching { app.state.replyPermission(pending, "once") } } }) { Text("Approve") }
                    }
                }

                // Voice setup that has to be fixed outside voice mode: the button deep-links to the
                // page that fixes it.
                conv.voiceFix?.let { fix ->
                    Spacer(Modifier.height(8.dp))
                    Text(fix.message, color = OC.extra.warn, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                    // The fix is marked opened before the launch. runCatching keeps a missing
                    // handler activity from crashing the dialog.
                    OutlinedButton(onClick = { conv.voiceFixOpened(); runCatching { ctx.startActivity(fix.intent) } }) { Text("Open") }
                }
                // A non-fatal note (in the error phase the status line already shows it).
                conv.note?.takeIf { conv.phase != VoicePhase.Error }?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = OC.extra.warn, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(18.dp))

                // The assistant's reply, large and readable.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    AnimatedContent(targetState = conv.reply, transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(200)) }, label = "reply") {
                        Text(it, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 26.sp), textAlign = TextAlign.Center, maxLines = 14, overflow = TextOverflow.Ellipsis)
                    }
                }

                // Bottom controls: mic mute + cancel the agent's turn + end voice mode.
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    FilledTonalIconButton(onClick = conv::toggleMute, modifier = Modifier.size(60.dp)) {
                        // The Paused phase doubles as the mute state, so the icon and its
                        // description follow it.
                        Icon(if (conv.phase == VoicePhase.Paused) Icons.Rounded.MicOff else Icons.Rounded.Mic, if (conv.phase == VoicePhase.Paused) "Unmute" else "Mute")
                    }
                    // Stop is offered only while the agent turn is running, not while listening or
                    // speaking.
                    if (conv.phase == VoicePhase.Thinking) {
                        OutlinedButton(onClick = { conv.abortAgent(scope) }) { Text("Stop") }
                    }
                    FilledIconButton(onClick = onClose, modifier = Modifier.size(60.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = cs.error, contentColor = cs.onError)) {
                        Icon(Icons.Rounded.Close, "End voice mode")
                    }
                }
            }
        }
    }
}

/**
 * A breathing face: an inner core that pulses with the conversational level (so the orb visibly
 * "listens" and "speaks"), drifting blobs of the phase colour for energy, a soft outer glow, and
 * a specular highlight so it reads as a glossy ball rather than a flat circle. Phase maps to the
 * colour: listening = the primary colour, speaking = a green-teal accent, thinking / transcribing =
 * a blue with a spinning arc, needs-you / error = the warning colour, paused = the outline colour.
 */
@Composable
fun VoiceOrb(phase: VoicePhase, level: Float, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    val t = rememberInfiniteTransition(label = "orb")
    val time by t.animateFloat(0f, 1f, infiniteRepeatable(tween(4000, easing = LinearEasing)), label = "t")
    // time loops every 4 s and drives breathing and blob drift. fast loops every 1.2 s and drives
    // the speaking pulse, the thinking spin and the arc.
    val fast by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "f")
    // The core swells with the reported audio level.
    val lvl by animateFloatAsState(level, spring(stiffness = 300f), label = "lvl")

    val base = when (phase) {
        // Transcribing shares Thinking's colour and arc, but the blobs speed up only for Thinking.
        VoicePhase.Thinking, VoicePhase.Transcribing -> Color(0xFF7C8CFF)
        VoicePhase.Speaking -> Color(0xFF6EE7C8)
        VoicePhase.NeedsYou, VoicePhase.Error -> OC.extra.warn
        VoicePhase.Paused -> cs.outline
        else -> cs.primary
    }
    // The colour fades over 500 ms, so a phase change never snaps.
    val color by animateColorAsState(base, tween(500), label = "c")
    // sin(fast·4π) makes two pulses per 1.2 s loop. It is mapped to 0..1 and scaled, so the core
    // grows by 0 to 0.12.
    val speakPulse = if (phase == VoicePhase.Speaking) ((sin(fast * 2 * PI * 2).toFloat() * 0.5f) + 0.5f) * 0.12f else 0f
    // Live hearing → react hard to the voice level, so the orb visibly "hears" you speak.
    val listenBoost = if (phase == VoicePhase.Listening || phase == VoicePhase.Hearing) lvl * 0.28f else 0f
    // ±0.03 over each 4 s loop, present in every phase.
    val breathe = sin(time * 2 * PI).toFloat() * 0.03f
    // Worked numbers: idle spans 0.75 to 0.81, speaking 0.75 to 0.93, and listening at level 1.0
    // up to 1.09.
    val core = 0.78f + breathe + listenBoost + speakPulse

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val c = center
            // In a 240 dp box with core 0.78, r = 120 × 0.78 = 93.6 dp.
            val r = size.minDimension / 2f * core

            // Soft outer glow (one fading radial disc).
            drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent), center = c, radius = r * 1.35f), r * 1.35f, c)
            // Drifting blobs — the restless energy inside.
            val blobCount = 4
            val drift = 2f
            for (i in 0 until blobCount) {
                // The four blobs start 90° apart and make one turn per 4 s. While Thinking, fast
                // adds one more turn every 1.2 s.
                val a = (time + i.toFloat() / blobCount) * drift * PI + (if (phase == VoicePhase.Thinking) fast * drift * PI else 0.0)
                // The orbit radius swings between 0.14r and 0.30r. Blob i swings at i+1 times the
                // base rate, so the blobs never move in step.
                val rr = r * (0.22f + 0.08f * sin(time * drift * PI * (i + 1)).toFloat())
                val p = Offset(c.x + (cos(a) * rr).toFloat(), c.y + (sin(a) * rr).toFloat())
                // Each blob spreads to 0.75r and fades to transparent, so the overlapping blobs
                // blend into the core.
                drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.75f), color.copy(alpha = 0f)), center = p, radius = r * 0.75f), r * 0.75f, p)
            }
            // The core body — solid, glossy (an offset white highlight fading into the phase colour).
            drawCircle(
                Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.55f), color.copy(alpha = 0.85f), color.copy(alpha = 0.95f)),
                    center = Offset(c.x - r * 0.30f, c.y - r * 0.35f), radius = r * 1.3f,
                ),
                r, c,
            )
            // A hairline rim for definition against the dark backdrop.
            drawCircle(Color.White.copy(alpha = 0.18f), r, c, style = Stroke(1.5.dp.toPx()))
            // Thinking → a spinning comet arc.
            if (phase == VoicePhase.Thinking || phase == VoicePhase.Transcribing) {
                // The arc sits on a ring 10 dp outside the core. It sweeps 120° and makes one
                // revolution per 1.2 s.
                val capStroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                drawArc(
                    brush = Brush.sweepGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.8f)), center = c),
                    startAngle = 360f * fast, sweepAngle = 120f, useCenter = false,
                    topLeft = Offset(c.x - r - 10.dp.toPx(), c.y - r - 10.dp.toPx()), size = Size((r + 10.dp.toPx()) * 2f, (r + 10.dp.toPx()) * 2f),
                    style = capStroke,
                )
            }
        }
    }
}
