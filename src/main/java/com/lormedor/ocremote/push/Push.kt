package com.lormedor.ocremote.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.lormedor.ocremote.App
import com.lormedor.ocremote.BuildConfig
import com.lormedor.ocremote.MainActivity
import com.lormedor.ocremote.R
import com.lormedor.ocremote.service.ActionReceiver
import com.lormedor.ocremote.service.Notifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * FCM wiring for push notifications.
 *
 * The Firebase config is not baked into the client. [setup] asks the signed-in
 * relay for it, caches it, initializes Firebase from it and registers the push
 * token with that relay. A relay that returns no config leaves push "off".
 *
 * When the returned config changes, the running Firebase apps are deleted so
 * that the next init starts from the new options.
 */
object Push {
    /**
     * Starts as "ready" when a token was stored by an earlier successful register, so the state
     * holds across restarts before setup runs again.
     */
    val state = MutableStateFlow(
        if (App.instance.getSharedPreferences("oc_push", 0).getString("token", null) != null)
            "ready"
        else "off",
    ) // off · ready · "<reason>"

    /** Holds the cached relay config, the registered token and when it was sent. */
    private val prefs get() = App.instance.getSharedPreferences("oc_push", 0)

    /**
     * Intent extra that carries the computer the notification came from; open() sets it when the
     * payload names a place.
     */
    const val EXTRA_PLACE = "place"

    /** Missing or blank reads as null — an unset optional field must not ride through to init. */
    private fun JsonObject.string(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * appId, apiKey and projectId are all required; if any is missing or blank there are no
     * options and init returns false. senderId is set only when present.
     */
    private fun JsonObject.options(): FirebaseOptions? {
        val appId = string("appId") ?: return null
        val apiKey = string("apiKey") ?: return null
        val project = string("projectId") ?: return null
        return FirebaseOptions.Builder()
            .setApplicationId(appId).setApiKey(apiKey).setProjectId(project)
            .also { b -> string("senderId")?.let { b.setGcmSenderId(it) } }
            .build()
    }

    /** True when Firebase is up. Idempotent, never throws — a failed init
     * returns false. */
    fun init(ctx: Context): Boolean {
        // Any running app counts, even one built from an older config, which is why setup deletes
        // the apps before calling this when the config changes.
        if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
        val saved = prefs.getString("config", null) ?: return false
        // A stored config that does not parse, or is not a JSON object, reads as no config.
        val json = runCatching { Json.parseToJsonElement(saved) as JsonObject }.getOrNull() ?: return false
        val opts = json.options() ?: return false
        return runCatching { FirebaseApp.initializeApp(ctx, opts); true }.getOrDefault(false)
    }

    /** Ask the relay for its FCM config and register under it. No-op unless the
     * user is signed in. */
    suspend fun setup() {
        val app = App.instance
        if (!app.cloud.signedIn) return
        // A failed call returns and leaves the state as it was; only a null answer turns push off.
        val cfg = runCatching { app.cloud.pushConfig() }.getOrElse { return } // unreachable ≠ absent
        if (cfg == null) {
            state.value = "off" // the relay has no push config — say so and stop
            return
        }
        // Config changed: cache it and drop the running Firebase apps so init
        // starts again from the new options.
        if (prefs.getString("config", null) != cfg.toString()) {
            prefs.edit().putString("config", cfg.toString()).apply()
            runCatching { FirebaseApp.getApps(app).forEach { it.delete() } }
        }
        if (!init(app)) { state.value = "Firebase could not start"; return }
        runCatching {
            // The listener runs later and is not suspending, so register is launched on the app
            // scope.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                // A failed task throws on result, so only read it on success.
                val token = if (t.isSuccessful) t.result else null
                if (t.isSuccessful && !token.isNullOrBlank()) {
                    app.scope.launch { register(token) }
                } else {
                    state.value = "No push token: ${t.exception?.message ?: "Google Play services missing?"}"
                }
            }
        }.onFailure { state.value = it.message ?: "Firebase failed" }
    }

    /** Sends the token to the relay, together with the previous one. */
    suspend fun register(token: String) {
        val app = App.instance
        val prev = prefs.getString("token", null)
        val at = prefs.getLong("sent_at", 0L)
        // Re-register at most once a week, or when the token changes.
        if (prev == token && System.currentTimeMillis() - at < 7 * 24 * 3600_000L) {
            state.value = "ready"; return
        }
        runCatching {
            // The previous token is sent along; it is null on the first registration.
            app.cloud.pushRegister(token, prev, BuildConfig.VERSION_NAME)
        }.onSuccess {
            // Token and time are stored only on success, so a failed send is retried on the next
            // call.
            prefs.edit().putString("token", token).putLong("sent_at", System.currentTimeMillis()).apply()
            state.value = "ready"
        }.onFailure {
            state.value = it.message ?: "Could not register for push"
        }
    }

    /** Key on sessionId so updates for one task collapse into ONE notification
     * instead of stacking. Tapping it lands on the right session. */
    fun show(ctx: Context, d: Map<String, String>) {
        val app = App.instance
        if (!app.store.notifyEnabled.value || !Notifier.canPost(ctx)) return
        val kind = d["kind"] ?: return
        val sid = d["sessionId"]
        val dir = d["directory"]
        val place = d["place"]
        // While the app is in the foreground only schedule notifications are posted, and a resolved
        // one still clears its notification.
        if (app.foreground.value && kind != "schedule" && kind != "resolved") return
        val title = d["title"].orEmpty()
        val body = d["body"].orEmpty()
        val where = d["placeName"]?.let { " · $it" }.orEmpty()
        val nm = NotificationManagerCompat.from(ctx)
        if (kind == "permission") {
            // Actionable right on the shade. The reply buttons are only offered
            // when the request comes from the selected computer (or names none).
            val rid = d["requestId"] ?: return
            // The permission notification is keyed by requestId, so a later "resolved" with the
            // same id cancels it. The buttons take id+1..id+3 as request codes.
            val id = rid.hashCode()
            val text = body.ifBlank { "The agent$where is waiting for you." }
            val n = NotificationCompat.Builder(ctx, "attention").setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Permission needed · $title").setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE).setAutoCancel(true)
                .setContentIntent(open(ctx, sid, dir, place, id))
            // A payload with no place counts as coming from the selected computer.
            val here = place?.let { it == app.store.computer.value?.id } ?: true
            if (here && sid != null) {
                n.addAction(0, "Allow", permissionAction(ctx, rid, sid, dir, d, "once", id + 1))
                    .addAction(0, "Always", permissionAction(ctx, rid, sid, dir, d, "always", id + 2))
                    .addAction(0, "Deny", permissionAction(ctx, rid, sid, dir, d, "reject", id + 3))
            }
            // else: tap to open.
            nm.notify(id, n.build()); return
        }
        // A resolved request clears its notification.
        if (kind == "resolved") { d["requestId"]?.let { nm.cancel(it.hashCode()) }; return }
        val here = place?.let { it == app.store.computer.value?.id } ?: true
        val rid = d["requestId"]
        val id = when {
            // Keyed like a permission request, so "resolved" clears a question too.
            kind == "question" && rid != null -> rid.hashCode()
            // The "schedule:" prefix keeps these ids apart from session-keyed ones.
            kind == "schedule" -> "schedule:${d["key"] ?: title}".hashCode()
            // A session on the selected computer and one elsewhere get separate
            // notifications.
            sid != null -> (if (here) sid else "elsewhere:$sid").hashCode()
            else -> (d["key"] ?: title).hashCode()
        }
        val (ch, head) = when (kind) {
            "failed" -> "done" to "Error · $title"
            "question" -> "attention" to "Question · $title"
            "schedule" -> "done" to "⏰ $title"
            else -> "done" to "Done · $title"
        }
        val text = body.ifBlank {
            if (kind == "question") "The agent$where has a question." else "Finished$where. Tap to open it."
        }
        nm.notify(id, NotificationCompat.Builder(ctx, ch).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(head).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(if (kind == "question") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true).setContentIntent(open(ctx, sid, dir, place, id)).build())
    }

    private fun open(ctx: Context, sid: String?, dir: String?, place: String?, rc: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        sid?.let { i.putExtra("sessionId", it) }
        dir?.let { i.putExtra("directory", it) }
        place?.let { i.putExtra(EXTRA_PLACE, it) }
        // With FLAG_UPDATE_CURRENT, a later notification with the same id replaces the extras of
        // this intent. Extras do not tell two PendingIntents apart, so rc does.
        return PendingIntent.getActivity(ctx, rc, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** rc must differ per button: PendingIntent collapses any two with the same
     * requestCode, so without it every button would carry the same reply. */
    private fun permissionAction(ctx: Context, rid: String, sid: String, dir: String?, d: Map<String, String>, reply: String, rc: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, rc, Intent(ctx, ActionReceiver::class.java).setAction("com.lormedor.ocremote.PERMISSION_REPLY")
            .putExtra("id", rid).putExtra("sid", sid)
            .putExtra("dir", dir ?: "")
            .putExtra("legacy", d["legacy"] == "true")
            .putExtra("reply", reply),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
