/*
 * Shows files that agents share in the chat and lets the user view, save, open or share them. A
 * path plus an "on" value, either "phone" or "pc", names each file. ChatFiles.fetch turns that
 * pair into a readable local File, from the phone's workspace or downloaded from the server into
 * the cache. FileCard shows a file inside a message, and FileViewerScreen shows it full screen,
 * picking a renderer from ChatFiles.kind. Both save through rememberSaveAs, which asks the system
 * for a target document and then hands it to writeSavedFile, which fetches the file again and
 * copies its bytes there.
 */
package com.lormedor.ocremote.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lormedor.ocremote.App
import android.content.Intent
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import com.lormedor.ocremote.design.DesignStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Returns a (path, on) function that opens the save sheet and writes the file to the chosen place. */
@Composable
fun rememberSaveAs(): (String, String) -> Unit {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher's result callback receives only the chosen Uri, so the file being saved is
    // parked here between launch and result; a result that arrives while this is null is dropped.
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }  // (path, on) waiting for a target

    // Remembered so that the launcher and the returned function share one contract instance, which
    // lets each save set its own MIME type.
    val contract = remember {
        object : ActivityResultContracts.CreateDocument("application/octet-stream") {
            var type = "application/octet-stream"
            /**
             * The base contract fixes the type given to its constructor, so this override swaps in
             * whatever type was set just before launch.
             */
            override fun createIntent(context: Context, input: String) =
                super.createIntent(context, input).setType(type)
        }
    }
    val pick = rememberLauncherForActivityResult(contract) { uri ->
        val (path, on) = pending ?: return@rememberLauncherForActivityResult
        // Cleared before the Uri is checked, so a cancelled picker (null Uri) also forgets the
        // pending file.
        pending = null
        if (uri == null) return@rememberLauncherForActivityResult
        // Copying may download the file again and does disk I/O, so it runs in a coroutine and the
        // callback returns at once.
        scope.launch {
            writeSavedFile(ctx, path, on, uri)
        }
    }
    return { path, on ->
        pending = path to on
        // The type must be set before launch, because createIntent reads it when the intent is
        // built.
        contract.type = ChatFiles.mime(path)
        // The file's own name is offered as the default document title in the picker.
        pick.launch(ChatFiles.name(path))
    }
}

/**
 * A file card inside a message. Opens the file viewer on tap, offers a save
 * button, and shows a preview for images.
 */
@Composable
fun FileCard(path: String, on: String) {
    val cs = MaterialTheme.colorScheme
    val kind = ChatFiles.kind(path)
    val name = ChatFiles.name(path)

    // Each state below is keyed on path, so a card reused for another file starts empty instead of
    // showing the old size, preview or error.
    var sizeText by remember(path) { mutableStateOf("") }
    var preview by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    var gone by remember(path) { mutableStateOf<String?>(null) }   // error text, once the fetch failed

    val saveAs = rememberSaveAs()
    // Only path is URI-encoded, because it may hold slashes, spaces or ampersands; "on" is passed
    // as it is.
    val open = { App.instance.openRoute.value = "file?path=${Uri.encode(path)}&on=$on" }

    LaunchedEffect(path, on) {
        // PC files that are not images are never downloaded just for the card, so they show only
        // their extension and no size.
        if (on != "phone" && kind != "image") return@LaunchedEffect
        try {
            val f = ChatFiles.fetch(path, on)
            // Any exception from the fetch or from reading the size lands in the catch below, and
            // its message becomes the card's error line.
            sizeText = ChatFiles.size(f.length())
            // Decoding runs on the IO dispatcher; fetch has already switched threads for its own
            // work and come back.
            if (kind == "image") preview = withContext(Dispatchers.IO) { decodePreview(f) }
        } catch (e: Throwable) {
            gone = e.message ?: "Could not get it"
        }
    }

    Column(
        Modifier
            .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Images show a preview above the card.
        preview?.let { img ->
            Image(
                bitmap = img,
                contentDescription = name,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = open),
                contentScale = ContentScale.Fit,
            )
        }

        // Once the fetch has failed, the card can no longer be tapped and the save button is
        // hidden, since neither would find the file.
        Surface(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = gone == null) { open() },
            shape = RoundedCornerShape(14.dp),
            color = cs.surfaceContainerHigh,
        ) {
            Row(
                Modifier.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Icon for the file's kind.
                Box(
                    Modifier
                        .size(44.dp)
                        .background(cs.surfaceContainerHighest, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(ChatFiles.icon(kind), null, tint = cs.primary)
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        name,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The error text replaces the subtitle when it is set; otherwise the subtitle
                    // is the upper-cased extension plus the size once known, e.g. "report.pdf"
                    // gives "PDF" and then "PDF · " followed by the size text.
                    Text(
                        gone ?: run {
                            // A name with no dot has an empty extension, and the line then shows
                            // the word FILE instead.
                            val ext = ChatFiles.ext(path).uppercase()
                            "${ext.ifBlank { "FILE" }}${if (sizeText.isNotEmpty()) " · $sizeText" else ""}"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (gone != null) cs.error else cs.onSurfaceVariant,
                        maxLines = 2,
                    )
                }
                if (gone == null) {
                    IconButton(onClick = { saveAs(path, on) }) {
                        Icon(Icons.Rounded.SaveAlt, "Save file")
                    }
                }
            }
        }
    }
}

/**
 * Full-screen file viewer: images zoom with pinch, PDFs render page by page,
 * video/audio play, text and HTML show as text or a page, other files offer saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileViewerScreen(path: String, on: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val name = ChatFiles.name(path)
    val kind = ChatFiles.kind(path)
    // Neither state is keyed, and the effect below restarts only when path changes, not when on
    // does.
    var file by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val saveAs = rememberSaveAs()

    // Runs fn only once the file has been fetched.
    fun withFile(fn: (File) -> Unit) {
        // Before the fetch finishes, or after it fails, the Open with and Share buttons do
        // nothing.
        file?.let(fn)
    }

    LaunchedEffect(path) {
        try {
            file = ChatFiles.fetch(path, on)
        } catch (e: Throwable) {
            error = e.message ?: "Could not open it"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = { saveAs(path, on) }) {
                        // Saving does not need the fetched file: writeSavedFile fetches it again
                        // on its own.
                        Icon(Icons.Rounded.SaveAlt, "Save")
                    }
                    IconButton(onClick = { withFile { ChatFiles.openWith(ctx, it, path) } }) {
                        Icon(Icons.AutoMirrored.Rounded.OpenInNew, "Open with…")
                    }
                    IconButton(onClick = { withFile { ChatFiles.share(ctx, it, path) } }) {
                        Icon(Icons.Rounded.Share, "Share")
                    }
                },
            )
        },
    ) { pad ->
        Box(
            Modifier.padding(pad).fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            val f = file
            // Branch order matters: an error wins over everything, loading comes next, and only a
            // fetched file reaches the kind checks.
            when {
                error != null -> Text(error!!, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error)
                f == null -> CircularProgressIndicator()
                kind == "image" -> ZoomImage(f)
                kind == "video" || kind == "audio" -> Player(f, audio = kind == "audio")
                kind == "pdf" -> PdfPages(f)
                // Only .html and .htm files get the Preview/Source switch; other text kinds, svg
                // included, always show as source.
                kind == "text" -> TextFile(f, html = ChatFiles.ext(path) in setOf("html", "htm"))
                else -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Rounded.InsertDriveFile, null, Modifier.size(72.dp),
                        tint = MaterialTheme.colorScheme.primary)
                    Text("No preview for this kind of file.", color = Color.White)
                    OutlinedButton(onClick = { saveAs(path, on) }) { Text("Save it to your phone") }
                }
            }
        }
    }
}

@Composable
private fun ZoomImage(f: File) {
    // The viewer decodes at a longer side of up to 2600 pixels, against 1200 for the card preview.
    val bmp = remember(f) { ChatFiles.thumb(f, 2600) }
    // The zoom and offsets are not keyed on f and start at scale 1 with no offset.
    var scale by remember { mutableFloatStateOf(1f) }
    var dx by remember { mutableFloatStateOf(0f) }
    var dy by remember { mutableFloatStateOf(0f) }
    if (bmp == null) {
        Text("This picture can't be shown here.", color = Color.White)
        return
    }
    Image(
        bitmap = bmp,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 8f)
                    // Back at scale 1, the pan is dropped and the offsets reset, so an unzoomed
                    // image is always centred; pan only adds up while zoomed.
                    if (scale == 1f) { dx = 0f; dy = 0f } else { dx += pan.x; dy += pan.y }
                }
            }
            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = dx, translationY = dy),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun Player(f: File, audio: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (audio) {
            Icon(Icons.Rounded.AudioFile, null, Modifier.size(96.dp).padding(bottom = 16.dp),
                tint = MaterialTheme.colorScheme.primary)
        }
        // Audio also plays through a VideoView, kept as a short strip under an icon, while video
        // fills the screen.
        AndroidView(
            modifier = if (audio) Modifier.fillMaxWidth().heightIn(min = 80.dp) else Modifier.fillMaxSize(),
            factory = { c ->
                VideoView(c).apply {
                    val mc = MediaController(c)
                    mc.setAnchorView(this)
                    setMediaController(mc)
                    setVideoPath(f.path)
                    // Playback starts by itself once prepared, and show(0) keeps the controls on
                    // screen until they are hidden.
                    setOnPreparedListener { start(); mc.show(0) }
                }
            },
            onRelease = { it.stopPlayback() },
        )
    }
}

@Composable
private fun PdfPages(f: File) {
    var pages by remember(f) { mutableStateOf<List<Bitmap>?>(null) }
    var err by remember(f) { mutableStateOf<String?>(null) }
    // Pages render at the screen's width in pixels, capped at 1600, which limits the memory each
    // page bitmap takes.
    val width = LocalContext.current.resources.displayMetrics.widthPixels.coerceAtMost(1600)
    LaunchedEffect(f) {
        // All pages render on the IO dispatcher before anything is shown, so the spinner stays
        // until the last page is done.
        withContext(Dispatchers.IO) { renderPdfPages(f, width, { pages = it }, { err = it }) }
    }
    when {
        err != null -> Text(err!!, color = Color.White)
        pages == null -> CircularProgressIndicator()
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(pages!!) { page -> PdfPageItem(page) }
        }
    }
}

@Composable
private fun TextFile(f: File, html: Boolean) {
    var text by remember(f) { mutableStateOf<String?>(null) }
    // Starts as !html, so HTML opens in Preview and other text opens straight in source view.
    var source by remember { mutableStateOf(!html) }
    // readTextFile returns null for files over 3,000,000 bytes, which leaves text null for good;
    // the check below tells that case apart from still loading.
    LaunchedEffect(f) { text = withContext(Dispatchers.IO) { readTextFile(f) } }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        if (html) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                TextButton(onClick = { source = false }) {
                    Text(if (!source) "● Preview" else "Preview")
                }
                TextButton(onClick = { source = true }) {
                    Text(if (source) "● Source" else "Source")
                }
            }
        }
        val t = text
        when {
            // A file over the limit shows this message right away, while it is still loading and
            // after, since its text never arrives.
            t == null && f.length() > 3_000_000L ->
                Text("Too long to show here — save it or open it in another app.", Modifier.padding(16.dp))
            t == null -> CircularProgressIndicator(Modifier.padding(24.dp))
            html && !source -> AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c -> WebView(c).apply {
                    // The page shows with scripts off, and with no base URL.
                    settings.javaScriptEnabled = false
                    loadDataWithBaseURL(null, t, "text/html", "utf-8", null)
                } },
            )
            else -> SelectionContainer {
                // Scrolls both ways so long lines keep their layout in monospace instead of
                // wrapping.
                Text(
                    t,
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .horizontalScroll(rememberScrollState()).padding(14.dp),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp, lineHeight = 19.sp,
                )
            }
        }
    }
}

/** What the chat knows about files the agents share: names, kinds, fetching and handing on. */
object ChatFiles {
    /**
     * Captures everything after "[file " up to the first closing bracket, e.g. "saved [file
     * /tmp/a.png]" gives "/tmp/a.png".
     */
    private val FILE_MARK = Regex("""\[file ([^\]]+)]""")
    private val IMAGE = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")
    private val VIDEO = setOf("mp4", "webm", "mkv", "mov", "3gp", "m4v")
    private val AUDIO = setOf("mp3", "wav", "ogg", "oga", "m4a", "aac", "flac", "opus")
    private val TEXT = setOf(
        "txt", "md", "markdown", "json", "csv", "tsv", "xml", "html", "htm", "css", "js", "ts", "tsx",
        "jsx", "kt", "kts", "java", "py", "sh", "yaml", "yml", "toml", "ini", "log", "c", "h", "cpp",
        "go", "rs", "rb", "php", "sql", "svg", "gradle", "properties",
    )

    /**
     * Trailing slashes are dropped first, so "/a/b/" gives "b".
     */
    fun name(path: String): String = path.trimEnd('/').substringAfterLast('/')

    /**
     * Takes the text after the last dot of the name, lower-cased, or empty when there is no dot:
     * "Notes.TAR.GZ" gives "gz" and "Makefile" gives "".
     */
    fun ext(path: String): String = name(path).substringAfterLast('.', "").lowercase()

    /**
     * Known extensions map to a kind word, and any other extension is returned as it is, e.g.
     * "zip", or "file" when there is none. Callers test only the five known kind words.
     */
    fun kind(path: String): String = when (val e = ext(path)) {
        in IMAGE -> "image"
        in VIDEO -> "video"
        in AUDIO -> "audio"
        "pdf" -> "pdf"
        in TEXT -> "text"
        else -> e.ifEmpty { "file" }
    }

    /**
     * Uses the platform's extension table first; extensions it doesn't know fall back to
     * text/plain for text kinds and to a generic binary type otherwise.
     */
    fun mime(path: String): String =
        android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext(path))
            ?: if (kind(path) == "text") "text/plain" else "application/octet-stream"

    /**
     * Sizes above Int.MAX_VALUE bytes are clamped before formatting, because humanSize takes an
     * Int.
     */
    fun size(bytes: Long): String = humanSize(bytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    fun icon(kind: String): ImageVector = when (kind) {
        "image" -> Icons.Rounded.Image
        "video" -> Icons.Rounded.Movie
        "audio" -> Icons.Rounded.AudioFile
        "pdf" -> Icons.Rounded.PictureAsPdf
        "text" -> Icons.Rounded.Description
        else -> Icons.Rounded.InsertDriveFile
    }

    /** The file a finished tool call handed over: its "[file <path>]" mark, else share_file's path. */
    fun fileOf(tool: String, input: JsonObject, output: String?): String? =
        output?.let { FILE_MARK.find(it)?.groupValues?.get(1)?.trim() }
            ?: if (tool.endsWith("share_file")) (input["path"] as? JsonPrimitive)?.contentOrNull else null

    /** Where a tool's files live: the linked computer's "pc" tools, otherwise this phone. */
    fun whereOf(tool: String): String = if (tool.startsWith("pc_")) "pc" else "phone"

    /**
     * A readable local copy of [path]: the file itself in the phone's workspace, or for "pc" a
     * download from the connected server into the cache. Throws with a message when it can't.
     */
    suspend fun fetch(path: String, on: String): File = withContext(Dispatchers.IO) {
        if (on == "phone") {
            // Paths that don't resolve inside the workspace, and paths that no longer point to a
            // regular file, both throw with a message that the callers show the user.
            val f = DesignStore.workspaceFile(path) ?: error("$path is not inside this phone's workspace")
            if (!f.isFile) error("${name(path)} is no longer there")
            return@withContext f
        }
        val app = App.instance
        // The server reads paths inside its directory, so the file's folder is the directory.
        val req = app.api.buildRequest("/file/content", File(path).parent ?: "/", mapOf("path" to name(path))).build()
        // The call is blocking, which is fine here because the whole function runs on the IO
        // dispatcher.
        val body = app.api.http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("Couldn't get ${name(path)} (HTTP ${r.code})")
            r.body?.string().orEmpty()
        }
        // The reply must be a JSON object with a "content" string; when "encoding" is "base64" the
        // content is decoded, otherwise its characters are stored as UTF-8 bytes.
        val o = Json.parseToJsonElement(body) as? JsonObject ?: error("Couldn't read ${name(path)}")
        val content = (o["content"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val bytes = if ((o["encoding"] as? JsonPrimitive)?.contentOrNull == "base64")
            android.util.Base64.decode(content, android.util.Base64.DEFAULT) else content.toByteArray()
        // Each source path gets its own folder named by the hex of its hash, so same-named files
        // from different folders go to different places; a repeat fetch overwrites the copy.
        val dir = File(app.cacheDir, "share/pc/" + Integer.toHexString(path.hashCode())).apply { mkdirs() }
        File(dir, name(path)).apply { writeBytes(bytes) }
    }

    /** A bitmap of [file] scaled so its longer side is at most [maxSide]; null if it can't be decoded. */
    fun thumb(file: File, maxSide: Int): ImageBitmap? {
        // A file that BitmapFactory can't decode gives null, which the viewer shows as a message.
        val b = android.graphics.BitmapFactory.decodeFile(file.path) ?: return null
        return AttachLoader.scaleDown(b, maxSide).asImageBitmap()
    }

    private fun uriOf(ctx: Context, file: File): Uri =
        androidx.core.content.FileProvider.getUriForFile(ctx, ctx.packageName + ".updates", file)

    fun openWith(ctx: Context, file: File, path: String) {
        // The read grant lets the chosen app open the content Uri; the type comes from the
        // original path, not the cached copy.
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(ctx, file), mime(path))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is added because ctx may not be an Activity, and starting an activity from such
        // a context needs it.
        ctx.startActivity(Intent.createChooser(i, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun share(ctx: Context, file: File, path: String) {
        val i = Intent(Intent.ACTION_SEND).setType(mime(path)).putExtra(Intent.EXTRA_STREAM, uriOf(ctx, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser's title is the file name.
        ctx.startActivity(Intent.createChooser(i, name(path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Copies the file at ([path], [on]) into the document the user picked. */
private suspend fun writeSavedFile(ctx: Context, path: String, on: String, uri: Uri) {
    // Any failure, in fetching, in opening the target or in copying, is caught here and becomes
    // the toast text instead of crashing the coroutine.
    val r = runCatching {
        val f = ChatFiles.fetch(path, on)
        withContext(Dispatchers.IO) {
            // A null stream from the resolver throws here, so a target that can't be opened is
            // reported as a failure.
            ctx.contentResolver.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) } }
                ?: error("Couldn't write there")
        }
    }
    // Toasts must be shown from the main thread.
    withContext(Dispatchers.Main) {
        android.widget.Toast.makeText(
            ctx, r.exceptionOrNull()?.let { it.message ?: "Couldn't save" } ?: "Saved ${ChatFiles.name(path)}",
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    }
}

/**
 * The card preview is capped at 1200 pixels on its longer side.
 */
private fun decodePreview(f: File): ImageBitmap? = ChatFiles.thumb(f, 1200)

/** Renders every page of the PDF [f] at [width] pixels wide. */
private fun renderPdfPages(f: File, width: Int, onPages: (List<Bitmap>) -> Unit, onError: (String) -> Unit) {
    try {
        // Both the descriptor and the renderer are closed when done, even when rendering throws.
        android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            android.graphics.pdf.PdfRenderer(fd).use { r ->
                onPages((0 until r.pageCount).map { i ->
                    r.openPage(i).use { p ->
                        val h = (width.toFloat() * p.height / p.width).toInt().coerceAtLeast(1)
                        Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888).also { b ->
                            b.eraseColor(android.graphics.Color.WHITE)
                            p.render(b, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                })
            }
        }
    } catch (e: Throwable) {
        // onPages runs once with all pages or not at all; any error, on any page, gives only this
        // message.
        onError(e.message ?: "This PDF can't be shown here.")
    }
}

@Composable
private fun PdfPageItem(page: Bitmap) {
    // FillWidth stretches each page bitmap to the list's width and keeps its aspect ratio.
    Image(page.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
}

/** The text of [f], or null when it is over 3,000,000 bytes. */
private fun readTextFile(f: File): String? = if (f.length() > 3_000_000L) null else f.readText()
