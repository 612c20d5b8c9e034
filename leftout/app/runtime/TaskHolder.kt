// Not compiled: dead library pieces (no caller in the app) that R8 had merged into TaskHolder; they are
// decompiled copies of library internals the build does not have (Firebase and AppMetrica are not served at
// all). Moved here verbatim, in their original order: Firebase RTDB (WriteTreeRef, ViewCache, CompoundHash,
// EventRaiser, write callbacks, tubesock WebSocket), Firebase Installations (PersistedInstallation,
// CrossProcessLock), the AppSet-ID retriever, Apache DefaultedHttpContext (tag 22) and PublicSuffixMatcher
// (13), emoji2 EditTextHelper (6) and EmojiProcessCallback, appcompat ActionModeCallbackWrapperV9, core
// FontRequest CallbackWithHandler, kotlin MatcherMatchResult (18), and the tag-only constructor (24, 25, other).
package app.runtime

import dbcore.WriteRecord
import dbcore.WriteTree

import collectionutil.OwnedList

import android.content.Context
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.widget.EditText

import androidx.fragment.app.w0_2

import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import compatdelegate.ActivityDelegate

import menuwrap.MenuAdapter

import model.ModelSlot

import popup.DispatchCallback
import app.io.base.Notifier

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher

import org.json.JSONException
import org.json.JSONObject

import viewsupport.Views

/**
 * Serves, through one class, several unrelated roles picked by the constructor and recorded in
 * tag, with each role keeping its state in the two untyped slots primary and secondary. Methods
 * cast those slots to whatever their role stored, so a method called on an instance built for
 * another role fails at the cast; only recordWrite and toString branch on tag. Some roles build
 * further instances of this class, as requestAppSetId, acquireProcessLock and withFilter do. Some
 * roles pair up across calls: the kind 24 instance owns the lock object and list that AppSet
 * listeners join and leave, and the installation file path is filled lazily before reads and
 * writes use it.
 */
class TaskHolder : Ordering, DispatchCallback, androidx.emoji2.text.n_2, Notifier, OnCompleteListener<AppSetIdInfo>,
        appsetid.AppSetIdSource, waiting.WaitListener {

    /**
     * Requires an instance built with kind 24, whose primary is the lock object and secondary the
     * list. The listener joins that list before it is attached to the task, so onComplete, which
     * removes it under the same lock, always finds it there; the list keeps each pending listener
     * referenced until then.
     */
    override fun requestAppSetId(context: Context, callback: appsetid.AppSetIdCallback) {
        val appSetIdInfo = AppSet.getClient(context).getAppSetIdInfo()
        val listener = TaskHolder(23, this, callback)
        synchronized(primary!!) {
            (secondary as ArrayList<Any>).add(listener)
        }
        appSetIdInfo.addOnCompleteListener(listener)
    }

    /**
     * Needs exactly one post fewer than hashes, e.g. 3 hashes with 2 posts; 3 hashes with 3 posts
     * throws before any slot is set.
     */
    constructor(posts: List<Any>, hashes: List<Any>) {
        tag = 9
        if (posts.size != hashes.size - 1) {
            throw IllegalArgumentException("Number of posts need to be n-1 for n hashes in CompoundHash")
        }
        primary = posts
        secondary = hashes
    }

    /**
     * Keeps the context's event target in primary and a logger named EventRaiser in secondary.
     */
    constructor(context: dbcore.CoreContext) {
        tag = 7
        primary = context.eventTarget
        secondary = context.logger("EventRaiser")
    }

    /**
     * Stays null until c() adds the first span, since c() creates primary lazily.
     */
    override fun a(): Any? {
        return primary as androidx.emoji2.text.w_2?
    }

    /**
     * Only local receives accept calls; defaults is read here just by toString.
     */
    constructor(local: Notifier, defaults: Notifier) {
        tag = 22
        checks.ArgChecks.notNull(local, "HTTP context")
        primary = local
        secondary = defaults
    }

    /**
     * Registers this instance as the client's handler, so client and wrapper refer to each other;
     * writeString later uses the client in primary and enqueueEvent the connection in secondary.
     */
    constructor(connection: SocketSession, client: websocket.SocketClient) {
        tag = 0
        secondary = connection
        primary = client
        client.handler = this
    }

    /**
     * Every rule gets the ICANN type, duplicates collapse into one key, and the exceptions map in
     * secondary starts empty.
     */
    constructor(rules: List<String>) {
        tag = 13
        val type = suffix.SuffixType.ICANN
        checks.ArgChecks.notNull(rules, "Domain suffix rules")
        val map = ConcurrentHashMap<String, Any>(rules.size)
        for (rule in rules) {
            map.put(rule, type)
        }
        primary = map
        secondary = ConcurrentHashMap<String, Any>()
    }

    /**
     * Leaves primary null; getInstallationFile fills it on first use.
     */
    constructor(config: common.AppConfig) {
        tag = 12
        secondary = config
    }

    /**
     * A rule listed in several sets keeps the type of the last set, since put replaces the earlier
     * value; a set with null exceptions adds none.
     */
    constructor(ruleSets: ArrayList<suffix.SuffixRules>) {
        tag = 13
        primary = ConcurrentHashMap<String, Any>()
        secondary = ConcurrentHashMap<String, Any>()
        for (ruleSet in ruleSets) {
            val type = ruleSet.type
            for (rule in ruleSet.rules as List<String>) {
                (primary as ConcurrentHashMap<String, Any>).put(rule, type)
            }
            val exceptions = ruleSet.exceptions
            if (exceptions != null) {
                for (rule in exceptions as List<String>) {
                    (secondary as ConcurrentHashMap<String, Any>).put(rule, type)
                }
            }
        }
    }

    /**
     * The watcher is attached before the editable factory is set, and one factory instance is
     * shared by every EditText set up this way.
     */
    constructor(editText: EditText) {
        tag = 6
        primary = editText
        val watcher = emojiedit.EmojiWatcher(editText)
        secondary = watcher
        editText.addTextChangedListener(watcher)
        // The shared editable factory is created once, under its lock.
        if (emojiedit.EmojiFactory.instance == null) {
            synchronized(emojiedit.EmojiFactory.LOCK) {
                // The outer null check skips locking once the factory exists; this inner one stops
                // two threads that both passed it from each creating a factory.
                if (emojiedit.EmojiFactory.instance == null) {
                    val factory = emojiedit.EmojiFactory()
                    try {
                        // If the lookup throws, the error is ignored and the factory is still
                        // published, with watcherClass left unset by this call.
                        emojiedit.EmojiFactory.watcherClass = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false,
                                emojiedit.EmojiFactory::class.java.classLoader)
                    } catch (ignored: Throwable) {}
                    emojiedit.EmojiFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(emojiedit.EmojiFactory.instance)
    }

    /**
     * The ids and path become the filter that matchesFilter applies.
     */
    constructor(flag: Boolean, writeIds: List<Any>, path: dbcore.Path) {
        tag = 4
        primary = writeIds
        secondary = path
    }

    constructor(matcher: Matcher) {
        tag = 18
        primary = matcher
    }

    /**
     * Kind 24 makes the lock object and pending-listener list that requestAppSetId and onComplete
     * share; 25 leaves both slots unset; any other kind gets a recycler and a 16-entry slot table.
     */
    constructor(kind: Int) {
        tag = kind
        when (kind) {
            24 -> {
                primary = Any()
                secondary = ArrayList<Any>()
            }
            25 -> {}
            else -> {
                primary = viewsupport.Recycler(slotpool.PoolDefaults.DEFAULT)
                val table = slotpool.SlotTable()
                // size matches the length of both arrays.
                table.size = 16
                table.slots = arrayOfNulls<ModelSlot>(16)
                table.cells = arrayOfNulls<geometry.Cell>(16)
                secondary = table
            }
        }
    }

    companion object {

        // Returns null when the lock file cannot be opened or locked.
        fun acquireProcessLock(context: Context): TaskHolder? {
            // The lock file sits in the app's files directory, so every process of the app that
            // calls this contends for the same lock.
            var channel: FileChannel? = null
            var lock: FileLock? = null
            var error: Throwable? = null
            // return@lockAttempt leaves only this block and falls through to the logging and
            // cleanup below; only the return of a new holder leaves the function early.
            run lockAttempt@{
                try {
                    val file = File(context.getFilesDir(), "generatefid.lock")
                    channel = RandomAccessFile(file, "rw").getChannel()
                } catch (e: IOException) {
                    error = e
                    channel = null
                    lock = null
                    return@lockAttempt
                } catch (e: Error) {
                    error = e
                    channel = null
                    lock = null
                    return@lockAttempt
                } catch (e: OverlappingFileLockException) {
                    error = e
                    channel = null
                    lock = null
                    return@lockAttempt
                }
                try {
                    // lock() blocks until no other process holds the file lock and throws
                    // OverlappingFileLockException when this process already holds one on it. A
                    // failure here keeps channel set, so the cleanup below closes it.
                    lock = channel!!.lock()
                } catch (e: IOException) {
                    error = e
                    lock = null
                    return@lockAttempt
                } catch (e: Error) {
                    error = e
                    lock = null
                    return@lockAttempt
                } catch (e: OverlappingFileLockException) {
                    error = e
                    lock = null
                    return@lockAttempt
                }
                try {
                    // If this constructor throws, both lock and channel are set and the cleanup
                    // releases and closes them.
                    return TaskHolder(11, channel, lock)
                } catch (e: IOException) {
                    error = e
                } catch (e: Error) {
                    error = e
                } catch (e: OverlappingFileLockException) {
                    error = e
                }
            }
            // Every path to here has recorded error, so the log always carries the cause.
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", error)
            if (lock != null) {
                try {
                    lock!!.release()
                } catch (ignored: IOException) {}
            }
            if (channel != null) {
                try {
                    channel!!.close()
                } catch (ignored: IOException) {}
            }
            return null
        }

        fun hashNode(node: dbsnapshot.Node, builder: dbsnapshot.HashBuilder) {
            // Leaves append their hash text and may end the current range; branches are walked
            // child by child through a HashVisitor holding the same builder.
            if (node.isLeaf()) {
                val leaf: dbsnapshot.Node = node as dbsnapshot.ValueNode
                builder.ensureRange()
                builder.lastLeafDepth = builder.depth
                builder.hashText.append(leaf.hashRepresentation(2))
                builder.needsComma = true
                // E.g. with a threshold of 100, a leaf that brings the text to 120 characters ends
                // the range at path /a/b, but not at a path whose last key is the priority key,
                // where the range continues.
                val strategy = builder.strategy
                // Split once the text is long enough, unless the current path ends in the priority key.
                if (builder.hashText.length > strategy.threshold && (builder.pathAt(builder.depth).isEmpty()
                        || !builder.pathAt(builder.depth).lastKey().equals(dbsnapshot.NodeKey.PRIORITY))
                ) {
                    builder.endRange()
                    return
                }
                return
            }
            // Empty nodes are rejected before the type check, so an empty non-leaf throws
            // IllegalArgumentException rather than IllegalStateException.
            if (node.isEmpty()) {
                throw IllegalArgumentException("Can't calculate hash on empty node!")
            }
            if (node !is dbsnapshot.BranchNode) {
                throw IllegalStateException("Expected children node, but got: $node")
            }
            node.forEachChild(dbsnapshot.HashVisitor(builder), true)
        }
    }

    /**
     * Reads the lock from secondary and the channel from primary, releasing before closing; an
     * IOException is logged and swallowed, so the caller cannot tell whether release happened.
     */
    fun releaseLock() {
        try {
            (secondary as FileLock).release()
            (primary as FileChannel).close()
            return
        } catch (e: IOException) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
            return
        }
    }

    /**
     * Holding the client's monitor keeps this frame from interleaving with other senders that lock
     * the same client.
     */
    fun writeString(text: String) {
        val client = primary as websocket.SocketClient
        val target = client
        synchronized(client) {
            // Opcode 1 is a text frame.
            target.sendFrame(1.toByte(), text.toByteArray(websocket.SocketClient.UTF8))
        }
    }

    /**
     * relative is resolved under the base path in primary; the result is null whenever the visible
     * writes hold no complete node there.
     */
    fun lookupNode(relative: dbcore.Path): dbsnapshot.Node? {
        val fullPath = (primary as dbcore.Path).append(relative)
        return ((secondary as WriteTree).visibleWrites as dbcore.WriteMerge).completeNodeAt(fullPath)
    }

    /**
     * Builds a new tag 8 holder from a fresh event cache and this holder's server cache, leaving
     * this holder unchanged.
     */
    fun withFilter(node: dbsnapshot.SortedNode, complete: Boolean, filtered: Boolean): TaskHolder {
        return TaskHolder(8, dbview.CacheNode(node, complete, filtered), secondary as dbview.CacheNode?)
    }

    /**
     * A null code means success and no ErrorInfo is built. Tag 2 hands the result to the write
     * tree and posts the events it returns; every other tag warns first and then finishes the
     * write by its id, path and error.
     */
    override fun recordWrite(code: String?, message: String?) {
        when (tag) {
            2 -> {
                val error = if (code != null) dberror.ErrorInfo.of(code, message) else null
                val list = (primary as WriteTree).onResult(error)
                (secondary as dbcore.RepoHandle).events.post(list)
                return
            }
            else -> {
                val error = if (code != null) dberror.ErrorInfo.of(code, message) else null
                val record = primary as WriteRecord
                val path = record.path
                val repo = secondary as dbcore.RepoActions
                dbcore.RepoActions.warnIfFailed(repo, "Persisted write", path, error)
                dbcore.RepoActions.finishWrite(repo, record.writeId, record.path, error)
                return
            }
        }
    }

    /**
     * Always returns true. When metadata.c has the 4 bit set no span is added; otherwise the first
     * call creates primary, wrapping a sequence that is not Spannable in a SpannableString, and
     * each call adds one span over start to end.
     */
    override fun c(sequence: CharSequence, start: Int, end: Int, metadata: androidx.emoji2.text.u_2): Boolean {
        if ((metadata.c and 4) > 0) {
            return true
        }
        if (primary as androidx.emoji2.text.w_2? == null) {
            primary = androidx.emoji2.text.w_2(if (sequence is Spannable) sequence else SpannableString(sequence))
        }
        val span = androidx.emoji2.text.v_2(metadata)
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        (primary as androidx.emoji2.text.w_2).setSpan(span, start, end, 33)
        return true
    }

    override fun accept(value: Any?, id: String?) {
        (primary as Notifier).accept(value, id)
    }

    /**
     * A write whose id is in the list is rejected even when its path overlaps; any other write
     * passes when either path contains the other.
     */
    override fun matchesFilter(item: Any?): Boolean {
        val record = item as WriteRecord
        val writeId = record.writeId
        if (!(primary as List<Any>).contains(writeId)) {
            val path = record.path
            val filterPath = secondary as dbcore.Path
            if (path.contains(filterPath) || filterPath.contains(path)) {
                return true
            }
        }
        return false
    }

    /**
     * Visible writes win: a complete node at the child path is returned as is. Otherwise, only
     * when the cache has the child, the pending child merges are applied over the cached child;
     * with neither, null.
     */
    fun readNode(key: dbsnapshot.NodeKey, cache: dbview.CacheNode): dbsnapshot.Node? {
        val writeTree = secondary as WriteTree
        val childPath = (primary as dbcore.Path).child(key)
        val node = (writeTree.visibleWrites as dbcore.WriteMerge).completeNodeAt(childPath)
        if (node != null) {
            return node
        }
        if (cache.hasChild(key)) {
            return (writeTree.visibleWrites as dbcore.WriteMerge).childMerge(childPath).applyTo(cache.indexed.node.immediateChild(key))
        }
        return null
    }

    /**
     * When the writes hold a complete node at the base path, its children are returned alone and
     * serverChildren is ignored; a complete leaf yields the empty node.
     */
    fun mergeSnapshot(serverChildren: dbsnapshot.Node): dbsnapshot.Node {
        val writeTree = secondary as WriteTree
        var result: dbsnapshot.Node = dbsnapshot.BlankNode.INSTANCE
        val merge = writeTree.visibleWrites as dbcore.WriteMerge
        val basePath = primary as dbcore.Path
        val complete = merge.completeNodeAt(basePath)
        if (complete != null) {
            if (!complete.isLeaf()) {
                for (child in complete as Iterable<dbsnapshot.KeyedNode>) {
                    result = result.withChild(child.key, child.node)
                }
            }
            return result
        }
        // Otherwise each server child gets the merges below it, then children set by the writes
        // are applied after them: those of the merge tree's root value if it has one, else each
        // direct subtree that carries a value.
        val childMerge = (writeTree.visibleWrites as dbcore.WriteMerge).childMerge(basePath)
        for (child in serverChildren as Iterable<dbsnapshot.KeyedNode>) {
            val childNode = childMerge.childMerge(dbcore.Path(child.key)).applyTo(child.node)
            result = result.withChild(child.key, childNode)
        }
        val list = ArrayList<dbsnapshot.KeyedNode>()
        val nodeTree = childMerge.tree
        val rootValue = nodeTree.value
        if (rootValue != null) {
            for (child in rootValue as Iterable<dbsnapshot.KeyedNode>) {
                list.add(dbsnapshot.KeyedNode(child.key, child.node))
            }
        } else {
            for (entry in nodeTree.children as Iterable<Map.Entry<*, *>>) {
                val subtree = entry.value as dbutil.NodeTree
                if (subtree.value != null) {
                    list.add(dbsnapshot.KeyedNode(entry.key as dbsnapshot.NodeKey, subtree.value as dbsnapshot.Node))
                }
            }
        }
        for (child in list) {
            result = result.withChild(child.key, child.node)
        }
        return result
    }

    /**
     * Precondition: at least one snap is given. null means the writes already hold a complete node
     * at the path; with no merges below the path the server child is returned untouched.
     */
    fun computeWriteSnap(relative: dbcore.Path, eventSnap: dbsnapshot.Node?, serverSnap: dbsnapshot.Node?): dbsnapshot.Node? {
        val writeTree = secondary as WriteTree
        dbutil.Asserts.check("Either existingEventSnap or existingServerSnap must exist", eventSnap != null || serverSnap != null)
        val fullPath = (primary as dbcore.Path).append(relative)
        if ((writeTree.visibleWrites as dbcore.WriteMerge).completeNodeAt(fullPath) != null) {
            return null
        }
        val childMerge = (writeTree.visibleWrites as dbcore.WriteMerge).childMerge(fullPath)
        if (childMerge.tree.isEmpty()) {
            return serverSnap!!.childAt(relative)
        }
        return childMerge.applyTo(serverSnap!!.childAt(relative))
    }

    /**
     * Returns null while the event cache in primary is incomplete.
     */
    fun getCachedSnap(): dbsnapshot.Node? {
        val cache = primary as dbview.CacheNode
        if (cache.complete) {
            return cache.indexed.node
        }
        return null
    }

    /**
     * Same rule as getCachedSnap, for the server cache in secondary.
     */
    fun getServerSnap(): dbsnapshot.Node? {
        val cache = secondary as dbview.CacheNode
        if (cache.complete) {
            return cache.indexed.node
        }
        return null
    }

    /**
     * Creates the file object once, with double-checked locking on this instance; the name embeds
     * the config's persistence key, so each key gets its own file. ensureActive runs before the
     * config's context is read.
     */
    fun getInstallationFile(): File {
        if (primary as File? == null) {
            synchronized(this) {
                if (primary as File? == null) {
                    val config = secondary as common.AppConfig
                    config.ensureActive()
                    val filesDir = config.context.getFilesDir()
                    val name = "PersistedInstallation." + (secondary as common.AppConfig).persistenceKey() + ".json"
                    primary = File(filesDir, name)
                }
            }
        }
        return primary as File
    }

    /**
     * Creates the list on first call and returns that same list afterwards.
     */
    fun getCallbacks(): List<Any> {
        if (secondary as OwnedList? == null) {
            secondary = OwnedList(this, 1)
        }
        return secondary as OwnedList
    }

    /**
     * Any failure, including a failed rename, is swallowed, so the caller gets no signal.
     */
    fun saveInstallation(entry: installations.InstallationEntry) {
        try {
            val obj = JSONObject()
            obj.put("Fid", entry.fid)
            obj.put("Status", w0_2.h(entry.status))
            obj.put("AuthToken", entry.authToken)
            obj.put("RefreshToken", entry.refreshToken)
            obj.put("TokenCreationEpochInSecs", entry.tokenCreationEpochInSecs)
            obj.put("ExpiresInSecs", entry.expiresInSecs)
            obj.put("FisError", entry.fisError)
            val config = secondary as common.AppConfig
            config.ensureActive()
            // The temporary file is made in the same directory as the target, so the rename below
            // stays within one directory.
            val file = File.createTempFile("PersistedInstallation", "tmp", config.context.getFilesDir())
            val stream = FileOutputStream(file)
            stream.write(obj.toString().toByteArray(charset("UTF-8")))
            stream.close()
            if (!file.renameTo(getInstallationFile())) {
                throw IOException("unable to rename the tmpfile to PersistedInstallation")
            }
        } catch (e: JSONException) {
        } catch (e: IOException) {
        }
    }

    /**
     * Leaves the pending list under the owner's lock before reporting. Scope 1 maps to APP, 2 to
     * DEVELOPER and any other value, say 0, to UNKNOWN; an unsuccessful task passes its exception
     * to onFailure.
     */
    override fun onComplete(task: Task<AppSetIdInfo>) {
        synchronized((primary as TaskHolder).primary!!) {
            ((primary as TaskHolder).secondary as ArrayList<Any>).remove(this)
        }
        if (task.isSuccessful) {
            val callback = secondary as appsetid.AppSetIdCallback
            val id = (task.result as AppSetIdInfo).id
            val scope = (task.result as AppSetIdInfo).scope
            callback.onResult(id, if (scope != 1) (if (scope != 2) appsetid.AppSetIdScope.UNKNOWN else appsetid.AppSetIdScope.DEVELOPER) else appsetid.AppSetIdScope.APP)
            return
        }
        (secondary as appsetid.AppSetIdCallback).onFailure(task.exception)
    }

    /**
     * A missing or unreadable file and malformed JSON both fall back to an empty object, which
     * yields null strings, zero times and status ordinal 0.
     */
    fun readInstallation(): installations.InstallationEntry {
        val stream = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        lateinit var obj: JSONObject
        try {
            FileInputStream(getInstallationFile()).use { input ->
                while (true) {
                    // Reads in 16 KB chunks until read returns -1, then parses everything
                    // gathered.
                    val read = input.read(buffer, 0, 16384)
                    if (read < 0) {
                        obj = JSONObject(stream.toString())
                        break
                    }
                    stream.write(buffer, 0, read)
                }
            }
        } catch (e: IOException) {
            obj = JSONObject()
        } catch (e: JSONException) {
            obj = JSONObject()
        }
        val fid = obj.optString("Fid", null)
        val statusOrdinal = obj.optInt("Status", 0)
        val authToken = obj.optString("AuthToken", null)
        val refreshToken = obj.optString("RefreshToken", null)
        val tokenCreation = obj.optLong("TokenCreationEpochInSecs", 0L)
        val expiresIn = obj.optLong("ExpiresInSecs", 0L)
        val fisError = obj.optString("FisError", null)
        // The stored status is an index into the table of registration statuses.
        val status = w0_2.k(5)[statusOrdinal]
        // A table value of 0 is treated as no status and throws.
        if (status == 0) {
            throw NullPointerException("Null registrationStatus")
        }
        val missing: String = if (status == 0) " registrationStatus" else ""
        if (!missing.isEmpty()) {
            throw IllegalStateException("Missing required properties:".plus(missing))
        }
        // The constructor takes expiresIn before tokenCreation, the reverse of the order they are
        // read in.
        return installations.InstallationEntry(fid, status, authToken, refreshToken, expiresIn, tokenCreation, fisError)
    }

    /**
     * The flag is set before the runnable runs, so the runnable already sees the wait as finished.
     */
    override fun onWaitFinished() {
        (secondary as WaitState).finished = true
        (primary as Runnable).run()
    }

    /**
     * The app's callback hears of the destroy first, then any pending popup show is removed and
     * the mode view fades out.
     */
    fun closeActionMode(mode: actionmode.ModeBase) {
        val wrapper = primary as modewrap.CallbackAdapter
        val wrappedMode = wrapper.wrap(mode)
        (wrapper.callback as ActionMode.Callback).onDestroyActionMode(wrappedMode)
        val host = secondary as ActivityDelegate
        if (host.actionModePopup != null) {
            host.window.getDecorView().removeCallbacks(host.showActionModePopup)
        }
        if (host.actionModeView != null) {
            // A running fade is cancelled first so only the new one drives the view's alpha.
            val running = host.fadeAnimation
            if (running != null) {
                running.cancel()
            }
            val fade = Views.animate(host.actionModeView)
            fade.alpha(0.0F)
            host.fadeAnimation = fade
            fade.setListener(compatdelegate.FadeOutListener(this, 2))
        }
        // actionMode is cleared before insets are requested and the back callback is updated.
        host.actionMode = null
        val subDecor = host.subDecor
        val tags = Views.tags
        viewsupport.InsetsHelper.requestInsets(subDecor)
        host.updateBackCallback()
    }

    override fun toString(): String {
        return when (tag) {
            22 -> "[local: " + (primary as Notifier?) + "defaults: " + (secondary as Notifier?) + "]"
            else -> super.toString()
        }
    }

    /**
     * Hands the event to the session's executor rather than handling it on the calling thread.
     */
    fun enqueueEvent(event: websocket.SocketEvent) {
        (secondary as SocketSession).executor.execute(runnables.QueuedTask(2, this, event, false))
    }

    /**
     * Insets are requested before the app's callback runs.
     */
    fun prepareActionMode(mode: actionmode.ModeBase, menu: menuwrap.MenuModel): Boolean {
        val subDecor = (secondary as ActivityDelegate).subDecor
        val tags = Views.tags
        viewsupport.InsetsHelper.requestInsets(subDecor)
        val wrapper = primary as modewrap.CallbackAdapter
        val wrappedMode = wrapper.wrap(mode)
        val menus = wrapper.menus as arraymap.KeyedArrayMap
        // Each framework menu gets one MenuAdapter, cached in the wrapper's map, so repeated
        // prepares reuse the same wrapped Menu.
        var wrappedMenu = menus.getOrDefault(menu, null) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuAdapter(wrapper.context as Context?, menu)
            menus.put(menu, wrappedMenu)
        }
        return (wrapper.callback as ActionMode.Callback).onPrepareActionMode(wrappedMode, wrappedMenu)
    }

    /**
     * Code 0 posts the typeface to the callback; any other code posts a FailureNotice with that
     * code. Both paths post to the handler, so the callback runs later on the handler's thread,
     * not inside this call.
     */
    fun dispatchResult(result: fontresult.FontResult) {
        val code = result.code
        val handler = secondary as Handler
        val callback = primary as fontrequest.FontRequestCallback?
        if (code == 0) {
            handler.post(runnables.QueuedTask(10, callback, result.typeface))
            return
        }
        handler.post(FailureNotice(callback, code))
    }
}
