package com.lormedor.ocremote.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class ServerStore(ctx: Context) {
    /**
     * Every encrypted setting goes through this store. If the master key or encrypted file cannot
     * be created, a separate plain private file is used instead, so values saved in one are not
     * seen by the other.
     */
    private val secure = try {
        val mk = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            ctx, "oc_secure", mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // Fall back to plain prefs if the encrypted store can't be created.
        ctx.getSharedPreferences("oc_secure_fallback", Context.MODE_PRIVATE)
    }
    /** Non-secret preferences. */
    private val prefs = ctx.getSharedPreferences("oc_settings", Context.MODE_PRIVATE)
    /**
     * load() reads secure while the object is being built, so this must stay below secure. The
     * computer flow further down likewise needs both prefs and secure to exist first.
     */
    val config = MutableStateFlow(load())
    /** Unsent drafts, keyed by chat. */
    private val drafts = ctx.getSharedPreferences("oc_drafts", Context.MODE_PRIVATE)
    /**
     * Returns an empty string when no draft is stored for this chat.
     */
    fun draft(chat: String) = drafts.getString(chat, "") ?: ""
    fun setDraft(chat: String, text: String) {
        // A blank draft deletes the entry instead of storing whitespace. Kept drafts are cut to
        // 20000 characters.
        if (text.isBlank()) drafts.edit().remove(chat).apply()
        else drafts.edit().putString(chat, text.take(20000)).apply()
    }
    /** Whether to share this phone (default on). */
    val shareThisPhone = MutableStateFlow(prefs.getBoolean("share_phone", true))
    /**
     * Like the other setters, this writes with apply(), which commits to disk asynchronously, then
     * updates the flow at once so observers don't wait for the write.
     */
    fun setShareThisPhone(v: Boolean) {
        prefs.edit().putBoolean("share_phone", v).apply()
        shareThisPhone.value = v
    }
    /** The currently bound computer, if any. */
    val computer = MutableStateFlow(loadComputer())
    /** Background toggle (default on). */
    val backgroundEnabled = MutableStateFlow(prefs.getBoolean("bg", true))
    fun setBackground(v: Boolean) {
        prefs.edit().putBoolean("bg", v).apply()
        backgroundEnabled.value = v
    }
    /** "Notify when done" toggle (default on). */
    val notifyEnabled = MutableStateFlow(prefs.getBoolean("notify", true))
    fun setNotify(v: Boolean) {
        prefs.edit().putBoolean("notify", v).apply()
        notifyEnabled.value = v
    }
    val themeMode = MutableStateFlow(prefs.getString("theme", "system") ?: "system")
    fun setTheme(v: String) {
        prefs.edit().putString("theme", v).apply()
        themeMode.value = v
    }
    /**
     * Read straight from prefs on every access. There is no flow, so callers only see a change the
     * next time they read.
     */
    val lastModel: String? get() = prefs.getString("model", null)
    /**
     * Passing null to putString removes the key, so null clears the remembered model.
     */
    fun setLastModel(v: String?) { prefs.edit().putString("model", v).apply() }
    val lastAgent: String? get() = prefs.getString("agent", null)
    fun setLastAgent(v: String?) { prefs.edit().putString("agent", v).apply() }

    /** Selected image-generation model. Null = unset. */
    val imageModel = MutableStateFlow(prefs.getString("image_model", null))
    fun setImageModel(v: String?) {
        prefs.edit().putString("image_model", v).apply()
        imageModel.value = v
    }
    /** Image-tool routing mode (default "switch"). */
    val imageMode = MutableStateFlow(prefs.getString("image_mode", "switch") ?: "switch")
    fun setImageMode(v: String) {
        prefs.edit().putString("image_mode", v).apply()
        imageMode.value = v
    }

    /** OpenCode Go key, stored encrypted. Null = unset; a blank key set here
     *  is held as null. */
    val goKey = MutableStateFlow(secure.getString("go_key", null)?.takeIf { it.isNotBlank() })
    fun setGoKey(v: String?) {
        val k = v?.trim()
        // The trimmed key is stored as it is, so a blank string is persisted even though the flow
        // shows null.
        secure.edit().putString("go_key", k).apply()
        goKey.value = k?.takeIf { it.isNotBlank() }
    }

    /** CommandCode key, stored encrypted. Null or blank reads as null. */
    var commandCodeKey: String?
        get() = secure.getString("cmdcode_key", null)?.takeIf { it.isNotBlank() }
        set(v) {
            // Null removes the key. Whitespace-only input is stored as an empty string, which the
            // getter reads as null.
            secure.edit().putString("cmdcode_key", v?.trim()).apply()
        }

    /** Sandbox mode (default on). */
    val sandbox = MutableStateFlow(prefs.getBoolean("sandbox", true))
    fun setSandbox(v: Boolean) { prefs.edit().putBoolean("sandbox", v).apply(); sandbox.value = v }

    /** Automatic agents (default on). */
    val autoAgents = MutableStateFlow(prefs.getBoolean("auto_agents", true))
    fun setAutoAgents(v: Boolean) { prefs.edit().putBoolean("auto_agents", v).apply(); autoAgents.value = v }

    /** How attachments are uploaded (default "auto"). */
    val uploadMode = MutableStateFlow(prefs.getString("upload_mode", "auto") ?: "auto")
    fun setUploadMode(v: String) { prefs.edit().putString("upload_mode", v).apply(); uploadMode.value = v }

    /** Phone mode (default on). */
    val phoneMode = MutableStateFlow(prefs.getBoolean("phone_mode", true))
    fun setPhoneMode(v: Boolean) { prefs.edit().putBoolean("phone_mode", v).apply(); phoneMode.value = v }

    /** Proxy settings, stored encrypted. */
    val proxy = MutableStateFlow(loadProxy())
    /**
     * With nothing saved this gives a disabled "http" proxy with an empty host, empty credentials
     * and port 0.
     */
    private fun loadProxy(): ProxyConfig {
        val s = secure
        return ProxyConfig(
            enabled = s.getBoolean("px_on", false),
            type = s.getString("px_type", "http") ?: "http",
            host = s.getString("px_host", "") ?: "",
            port = s.getInt("px_port", 0),
            username = s.getString("px_user", "") ?: "",
            password = s.getString("px_pass", "") ?: "",
        )
    }
    fun saveProxy(p: ProxyConfig) {
        secure.edit()
            .putBoolean("px_on", p.enabled)
            .putString("px_type", p.type)
            .putString("px_host", p.host.trim())
            .putInt("px_port", p.port)
            .putString("px_user", p.username)
            .putString("px_pass", p.password)
            .apply()
        proxy.value = p
    }

    private fun load(): ServerConfig? {
        val s = secure
        // Without a saved URL there is no connection at all. User and password only get their
        // defaults once a URL exists.
        val url = s.getString("url", null) ?: return null
        return ServerConfig(
            url = url,
            username = s.getString("user", "opencode") ?: "opencode",
            password = s.getString("pass", "") ?: "",
        )
    }

    fun save(c: ServerConfig) {
        // Switching to a different connection drops the stored computer binding.
        // (useComputer binds first, then saves, so its new binding is kept.)
        if (computer.value?.url != c.url) forgetComputer()
        // All three fields go in one edit, so they are written together.
        secure.edit().putString("url", c.url).putString("user", c.username).putString("pass", c.password).apply()
        config.value = c
    }

    fun clear() {
        forgetComputer()
        secure.edit().remove("url").remove("user").remove("pass").apply()
        config.value = null
    }

    private fun loadComputer(): ActiveComputer? {
        // A binding needs both an id and a URL. A missing name shows as "Computer".
        val id = prefs.getString("pc_id", null) ?: return null
        val storedUrl = prefs.getString("pc_url", null) ?: return null
        // Honour the binding only while it matches the saved connection.
        val secUrl = secure.getString("url", null)
        if (secUrl != storedUrl) return null
        val name = prefs.getString("pc_name", null) ?: "Computer"
        return ActiveComputer(id, name, storedUrl)
    }

    /** Drop the computer binding from prefs and observable state. */
    private fun forgetComputer() {
        // Skips the prefs write when nothing is bound.
        if (computer.value == null) return
        prefs.edit().remove("pc_id").remove("pc_name").remove("pc_url").apply()
        computer.value = null
    }

    /** Bind to a computer: persist the binding, emit it, and save [url] as the
     *  connection with [key] as the password for user "pocketcrew". */
    fun useComputer(id: String, name: String, url: String, key: String) {
        prefs.edit().putString("pc_id", id).putString("pc_name", name).putString("pc_url", url).apply()
        // The binding is emitted before save(), so save() sees the same URL and keeps it.
        computer.value = ActiveComputer(id, name, url)
        save(ServerConfig(url, "pocketcrew", key))
    }

    /** Password for the local server; generated once and stored in the
     *  secure prefs. */
    fun localPassword(): String {
        val s = secure
        s.getString("local_pw", null)?.let { return it }
        // This gives 32 hex characters: a random UUID with its four hyphens removed.
        val gen = UUID.randomUUID().toString().replace("-", "")
        s.edit().putString("local_pw", gen).apply()
        return gen
    }
    fun useLocal() {
        // Keep the current remote connection as a backup before switching to
        // the local server.
        val cur = config.value
        // Only a plain remote connection is backed up. A loopback URL or a bound computer's
        // connection is skipped, so an earlier backup is kept.
        if (cur != null && !cur.url.startsWith("http://127.0.0.1") && computer.value == null) {
            setRemoteBackup(cur)
        }
        // The local server is always reached on loopback port 4096 with user "opencode".
        save(ServerConfig("http://127.0.0.1:4096", "opencode", localPassword()))
    }

    /** Remote connection saved by [useLocal]. Null if none. Stored encrypted. */
    val remoteBackup: ServerConfig? get() {
        val s = secure
        val url = s.getString("bk_url", null) ?: return null
        return ServerConfig(
            url = url,
            username = s.getString("bk_user", "opencode") ?: "opencode",
            password = s.getString("bk_pass", "") ?: "",
        )
    }
    fun setRemoteBackup(v: ServerConfig?) {
        // Null clears all three backup fields.
        if (v == null) {
            secure.edit().remove("bk_url").remove("bk_user").remove("bk_pass").apply()
        } else {
            secure.edit().putString("bk_url", v.url).putString("bk_user", v.username)
                .putString("bk_pass", v.password).apply()
        }
    }

    /** Voice chat: language (default "auto") and whether replies are spoken. */
    val voiceLanguage: String get() = prefs.getString("voice_lang", "auto") ?: "auto"
    fun setVoiceLanguage(v: String) { prefs.edit().putString("voice_lang", v).apply() }
    var voiceSpeak: Boolean
        get() = prefs.getBoolean("voice_speak2", true)
        set(v) { prefs.edit().putBoolean("voice_speak2", v).apply() }
    /** Canva toggle (default off). */
    var canvaEnabled: Boolean
        get() = prefs.getBoolean("canva_on", false)
        set(v) { prefs.edit().putBoolean("canva_on", v).apply() }

    /** Personal Assistant toggle (default off). */
    var assistantEnabled: Boolean
        get() = prefs.getBoolean("assistant_on", false)
        set(v) { prefs.edit().putBoolean("assistant_on", v).apply() }

    /** Assistant finance block (default on). */
    fun getAssistantBlockFinance(): Boolean = prefs.getBoolean("assistant_block_finance", true)
    fun setAssistantBlockFinance(v: Boolean) { prefs.edit().putBoolean("assistant_block_finance", v).apply() }
    /** Whether notification permission has already been requested. */
    fun getAskedNotificationPermission(): Boolean = prefs.getBoolean("asked_notif", false)
    fun setAskedNotificationPermission(v: Boolean) { prefs.edit().putBoolean("asked_notif", v).apply() }
}
