/*
 * Keeps a directory of entry files named by their SHA-256, plus a JSON index that records current,
 * previous and pending version strings. Each public suspend operation takes the mutex and releases
 * it in finally, so index writes, the staged manifest and fileStamps are changed by one caller at
 * a time. download fetches or reuses entry files and stages a manifest, and checkAndUpdate then
 * promotes it to current. evictManifest and findValidManifest fall back to an older version whose
 * files still verify. After each index change, pruneStale deletes files that no version
 * references.
 */
package unnamed

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

class DiskCache(val directory: File, val key: String, val fetcher: EntryHandler) {

    val maxSize = 104_857_600
    val mutex = JobHandle()
    val indexFile = File(directory, "index.json")
    val backupIndexFile = File(directory, "index.backup.json")

    // Loads the index, falling back to the backup copy and then to an empty state.
    var state = listOf(indexFile, backupIndexFile).firstNotNullOfOrNull { candidate ->
        runCatching { JsonFormat.json.decodeFromString(IndexState.serializer(), candidate.readText()) }.getOrNull()
    } ?: IndexState()
    /**
     * Version staged by download and not yet promoted, held only in memory; its raw string is also
     * written to the index as pending.
     */
    var manifest: ResourceItem? = null

    // Hash -> (length, last modified) of entries that were already verified.
    val fileStamps = mutableMapOf<String, DecodeResult>()
    /**
     * Counts only entry files that pruneStale deleted successfully; removed .tmp and .part files
     * are not counted.
     */
    val deletedCount = AtomicInteger()

    init {
        directory.mkdirs()
    }

    /**
     * Finished files are named by the hash alone, which is the 64-character lowercase hex pattern
     * pruneStale matches.
     */
    val FrameRequest.file: File get() = File(directory, this.sha256)

    /**
     * Returns false when no previous version is recorded; otherwise it clears previous from the
     * index, prunes files only that version referenced, and returns true.
     */
    suspend fun hasManifest(): Boolean = mutex.lock().run {
        try {
            state.previous ?: return false
            writeState(state.copy(previous = null))
            pruneStale()
            true
        } finally {
            mutex.unlock(null)
        }
    }

    @Throws(ServerException::class)
    suspend fun download(target: ResourceItem, reserve: Long, task: SyncTask): Boolean = mutex.lock().run {
        try {
            // Returns false without fetching when the target matches the current or staged version
            // and its files verify.
            if (parseManifest(state.current)?.id() == target.id() && verifyEntries(target, false)) return false
            if (manifest?.id() == target.id() && verifyEntries(target, false)) return false
            val entries = target.payload.entries
            val names = entries.map { entry -> entry.sha256 }.toSet()
            // Deletes partial files whose hash is not in the target, so resumable data is kept
            // only for wanted entries.
            directory.listFiles()?.filter { child -> child.name.endsWith(".part") && child.name.removeSuffix(".part") !in names }?.forEach { it.delete() }
            // A partial file longer than the expected size cannot be resumed, so it is discarded.
            entries.forEach { entry -> entry.partFile.takeIf { it.length() > entry.size }?.delete() }
            pruneStale()
            // Bytes still needed: zero for finished files, otherwise size minus partial length.
            // For example, a 10,000-byte entry with 4,000 bytes partial needs 6,000.
            val space = SpaceCheck({
                target.payload.entries.distinctBy { it.sha256 }.sumOf { entry ->
                    if (entry.file.isFile) 0L else entry.size - entry.partFile.length()
                }
            }, this@DiskCache, reserve)
            if (!space.hasRoom()) {
                // Dropping the previous version frees its files for the new one.
                state.previous ?: throw ServerException("QUOTA")
                writeState(state.copy(previous = null))
                pruneStale()
                if (!space.hasRoom()) throw ServerException("QUOTA")
            }
            for (entry in entries.distinctBy { it.sha256 }) {
                val file = entry.file
                val stamp = DecodeResult(file.length(), file.lastModified())
                // Skips entries whose (length, mtime) stamp matches a verified one; otherwise it
                // reuses an existing file of the right size and hash, or fetches into the part
                // file.
                if (!file.isFile || file.length() != entry.size || fileStamps[entry.sha256] != stamp) if (file.isFile && file.length() == entry.size && fileSha256(file) == entry.sha256) {
                    fetcher.handle(entry, file)
                } else {
                    file.delete()
                    val part = entry.partFile.also { task.handle(entry, it) }
                    // The fetched data must match both size and hash before it replaces the final
                    // file; a mismatch deletes it, so the next attempt starts from zero.
                    if (part.length() != entry.size || fileSha256(part) != entry.sha256) {
                        part.delete()
                        throw ServerException("HASH")
                    }
                    fetcher.handle(entry, part)
                    if (!part.renameTo(file)) throw ServerException("STORAGE")
                }
                fileStamps[entry.sha256] = DecodeResult(file.length(), file.lastModified())
            }
            // Pending is written to the index so pruneStale keeps the staged files until promotion
            // or reset.
            writeState(state.copy(pending = target.raw))
            manifest = target
            true
        } finally {
            mutex.unlock(null)
        }
    }

    // Rolls back to the previous version if its files are still intact.
    suspend fun evictManifest(): ResourceItem? = mutex.lock().run {
        try {
            // Passing true rehashes every file, ignoring stored stamps.
            parseManifest(state.previous)?.takeIf { verifyEntries(it, true) }?.also {
                writeState(IndexState(current = it.raw))
                manifest = null
                pruneStale()
            }
        } finally {
            mutex.unlock(null)
        }
    }

    // Promotes the downloaded version to current, keeping the old one as previous.
    @Throws(ServerException::class)
    suspend fun checkAndUpdate(): ResourceItem? = mutex.lock().run {
        try {
            val staged = manifest ?: return null
            // The staged files are checked again because they may have changed since download.
            if (!verifyEntries(staged, false)) throw ServerException("STORAGE")
            writeState(IndexState(current = staged.raw, previous = state.current))
            manifest = null
            pruneStale()
            staged
        } finally {
            mutex.unlock(null)
        }
    }

    suspend fun clearAll() = mutex.lock().run {
        try {
            // writeState first copies the old index into the backup, so the backup is deleted
            // afterwards to stop the constructor from reloading it.
            writeState(IndexState())
            backupIndexFile.delete()
            manifest = null
            fileStamps.clear()
            directory.listFiles()?.forEach { if (it != indexFile) it.delete() }
        } finally {
            mutex.unlock(null)
        }
    }

    // Removes entry files no longer referenced by any known version, plus old temporary and partial files.
    fun pruneStale() {
        // A version string that fails to decode contributes no hashes, so its files become
        // eligible for deletion.
        val keep = listOfNotNull(state.current, state.previous, state.pending).mapNotNull(::parseManifest).flatMap { it.payload.entries }.map { it.sha256 }.toSet()
        fileStamps.keys.retainAll(keep)
        directory.listFiles()?.filter { it.name.matches(Regex("[a-f0-9]{64}")) && it.name !in keep }?.forEach { if (it.delete()) deletedCount.incrementAndGet() }
        // A .tmp file older than one hour (3,600,000 ms) or a .part file older than 24 hours is
        // deleted whatever the keep set holds.
        directory.listFiles()?.filter { it.name.endsWith(".tmp") && System.currentTimeMillis() - it.lastModified() > 3_600_000L }?.forEach { it.delete() }
        directory.listFiles()?.filter { it.name.endsWith(".part") && System.currentTimeMillis() - it.lastModified() > 86_400_000L }?.forEach { it.delete() }
    }

    val FrameRequest.partFile: File get() = File(directory, "$sha256.part")

    /**
     * Null input or any decode failure yields null, so an unreadable version is treated as absent.
     */
    fun parseManifest(s: String?): ResourceItem? = s?.let { runCatching { decodeManifest(it, key) }.getOrNull() }

    // Checks size and hash of every entry; unchanged files are skipped unless refreshStamps is set.
    suspend fun verifyEntries(target: ResourceItem, refreshStamps: Boolean): Boolean {
        try {
            for (entry in target.payload.entries.distinctBy { it.sha256 }) {
                val file = entry.file
                if (!file.isFile || file.length() != entry.size) return false
                val stamp = DecodeResult(file.length(), file.lastModified())
                // Without refreshStamps, a file whose length and modification time match the
                // recorded stamp is trusted without rehashing.
                if (!refreshStamps && fileStamps[entry.sha256] == stamp) continue
                if (fileSha256(file) != entry.sha256) return false
                fetcher.handle(entry, file)
                fileStamps[entry.sha256] = stamp
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
    }

    suspend fun findValidManifest(): ResourceItem? = mutex.lock().run {
        try {
            // Tries current, then previous, rehashing all files; if only previous verifies, it
            // becomes current and the other fields are dropped.
            listOf(state.current, state.previous).firstNotNullOfOrNull { candidate ->
                parseManifest(candidate)?.takeIf { verifyEntries(it, true) }?.also {
                    if (candidate != state.current) writeState(IndexState(current = candidate))
                }
            }
        } finally {
            mutex.unlock(null)
        }
    }

    fun writeState(newState: IndexState) {
        // Saving the prior index first lets the constructor recover it if the new write leaves an
        // unreadable file.
        if (indexFile.exists()) backupIndexFile.writeBytes(indexFile.readBytes())
        indexFile.writeBytes(JsonFormat.json.encodeToString(IndexState.serializer(), newState).toByteArray(Charsets.UTF_8))
        // State changes only after the write succeeds, so an I/O error leaves memory matching the
        // old index.
        state = newState
    }
}
