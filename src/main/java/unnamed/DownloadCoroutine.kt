package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.coroutines.executeAsync

/**
 * For every received element, launches a worker with the newest element that is already waiting in the channel.
 */
internal suspend fun CoroutineScope.runFrameLoop(targets: ReceiveChannel<Any>,
                                           ticker: FrameTicker,
                                           specState: FrameState,
                                           callbackState: FrameState) {
    val iterator = targets.iterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        // A waiting element, if there is one, is used instead of the one just received, so the
        // received one never reaches a worker.
        val waiting = targets.tryReceive().getOrNull()
        val target = waiting ?: element
        launch(block = SuspendWorker(target, ticker, specState, callbackState, null, 1))
    }
}

/**
 * Downloads or resumes a remote file with integrity verification.
 *
 * Execution flow:
 * 1) Compare current file size with the expected size of [request].
 * 2) If the sizes are equal, verify the full SHA-256 against the expected hash.
 * 3) If verification succeeds, treat download as already complete.
 * 4) Otherwise delete the complete-sized or oversized file and download it again.
 * 5) Open the HTTP response and append data to the local file when the server resumes it.
 * 6) Enforce a strict byte-count limit using the expected size.
 * 7) Delete the file before throwing on HTTP 416, a mismatching Content-Range or oversized output.
 * 8) Final file size must match the expected size, otherwise throw ServerException("DOWNLOAD").
 *
 * Cancellation is checked before every read of the response stream.
 */
internal suspend fun CoroutineScope.downloadFile(destination: File, request: FrameRequest, configuration: DownloadConfig) {
  val existingFile = if (destination.exists()) {
    destination
  } else {
    null
  }
  val existingLength = existingFile?.length() ?: 0L
  var resumeFrom = existingLength
  val expectedSize = request.size
  val expectedHash = request.sha256
  // A file at or above the expected size cannot be resumed; it is kept only when its size is exact
  // and its hash matches, otherwise it is deleted.
  if (existingLength >= expectedSize) {
    if (resumeFrom == expectedSize) {
      // Lowercase hex with two digits per byte, so it is 64 characters. The comparison is
      // case-sensitive.
      val fullHash = fileSha256(destination)
      if (fullHash == expectedHash) return
    }

    destination.delete()
    resumeFrom = 0L
  }
  val requestBuilder = configuration.requestFactory.newRequestBuilder(request.url, configuration.options.variant)
  if (resumeFrom > 0L) {
    requestBuilder.header("Range", "bytes=$resumeFrom-")
    // The expected hash is sent as the entity tag. A server whose tag differs replies with the
    // whole file instead of the range.
    requestBuilder.header("If-Range", "\"$expectedHash\"")
  }

  val call = configuration.client.newCall(requestBuilder.build())
  // Runs alongside the request and is cancelled once the download has finished or failed.
  val callCanceller = launch(start = CoroutineStart.UNDISPATCHED, block = TransferTask(call))
  try {
    call.executeAsync().use {
      if (!it.isSuccessful) {
          if (it.code == 416) destination.delete()
          throw HttpException(it.code, "download")
      }

      // A 206 counts as a resume only when a Range was sent. A 200 always rewrites the file from
      // the start.
      val isResuming = resumeFrom > 0L && it.code == HttpURLConnection.HTTP_PARTIAL
      if (it.code == HttpURLConnection.HTTP_PARTIAL) {
        val contentRange = it.header("Content-Range").orEmpty()
        // The range must start exactly at the local length, otherwise appending would misalign the
        // file.
        if (!contentRange.startsWith("bytes $resumeFrom-")) {
          destination.delete()
          throw ServerException("DOWNLOAD")
        }
      }
      if (!isResuming) resumeFrom = 0L

      val body = it.body
      FileOutputStream(destination, isResuming).use { out ->
        body.source().inputStream().use { inputStream ->
          val buf = ByteArray(64 * 1024)
          // Starts from the bytes already on disk. For example, resuming at 1000 of 5000 allows
          // 4000 more bytes before failing.
          var totalBytes = resumeFrom
          while (true) {
            // Throws on cancellation, so the finally block still cancels callCanceller.
            ensureActive()
            val nRead = inputStream.read(buf)
            if (nRead < 0) break
            totalBytes += nRead
            // Fast-fail if network sends extra junk bytes
            if (totalBytes > request.size) {
              destination.delete()
              throw ServerException("HASH")
            }
            out.write(buf, 0, nRead)
          }
        }
        // Flushes the data to storage before the length check below.
        out.fd.sync()
      }
      // A short body is not deleted, so a later call can resume from it.
      if (destination.length() != request.size) {
        throw ServerException("DOWNLOAD")
      }
    }
  } finally {
    callCanceller.cancel()
  }
}

/**
 * Registers an observer on [owner] for the events that start and stop work at [target] and suspends
 * until it resumes the continuation; the launched job and the observer are released afterwards.
 */
internal suspend fun CoroutineScope.awaitLifecycle(owner: Lifecycle,
                                           target: Lifecycle.State,
                                           scope: CoroutineScope,
                                           onEvent: LifecycleBlock) {
    // A destroyed lifecycle emits no further events, so suspending would never resume.
    if (owner.currentState == Lifecycle.State.DESTROYED) {
      return
    }
    val launchedJob = Ref.ObjectRef<Job?>()
    val observerRef = Ref.ObjectRef<LifecycleObserver?>()
    try {
      suspendCancellableCoroutine<Unit> { cont ->
        val startEvent = when (target) {
          Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
          Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
          Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
          else -> null
        }

        val stopEvent = when (target) {
          Lifecycle.State.CREATED -> Lifecycle.Event.ON_DESTROY
          Lifecycle.State.STARTED -> Lifecycle.Event.ON_STOP
          Lifecycle.State.RESUMED -> Lifecycle.Event.ON_PAUSE
          else -> null
        }
        val lock = OperationLock()
        val lifecycleObserver = RepeatingObserver(startEvent, launchedJob, scope, stopEvent, cont, lock, onEvent)
        observerRef.element = lifecycleObserver
        owner.addObserver(lifecycleObserver)
      }
    } finally {
      // Runs after a normal resume and after cancellation, so the job and the observer never
      // outlive this call.
      launchedJob.element?.cancel()
      observerRef.element?.let { owner.removeObserver(it) }
    }
}
