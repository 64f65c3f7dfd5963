/*
 * Shows one frame of a preview in a MediaPreviewView: a playing video is first frozen as a still
 * snapshot, then the new image or video is placed on top and held for its display time. show()
 * reads and replaces the view's shared overlayView and decodeResult, so each call picks up the
 * view that the call before it left behind. The outgoing view goes to PreviousViewTask and the
 * incoming one to CurrentViewTask, both launched in the caller's scope.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Replaces the view shown by [view] with the image or video of [frameRequest]
 * and waits until its display time is over.
 */
class PlayerSnapshotTransition(private val view: MediaPreviewView, private val frameRequest: FrameRequest,
                               private val targetFile: File, private val animate: Boolean, private val progressTracker: ProgressTracker) {

  suspend fun show(scope: CoroutineScope) {
    val contentFrame = view.contentFrame
    val playerView = view.playerView
    // Stops animations still running from an earlier frame, so they cannot move views that this
    // call is about to reset.
    for (animator in view.runningAnimators) {
      animator.cancel()
    }
    view.runningAnimators.clear()
    var previousView: View? = view.overlayView
    if (previousView === playerView) {
      val lowResolution = view.lowRamDevice
      val surface = playerView.videoSurfaceView
      val textureView = surface as? TextureView
      var snapshot: ImageView? = null
      if (textureView != null) {
        // Copy the last video frame at a bounded size so it stays visible while the player is hidden
        val targetWidth = if (lowResolution) 960.0 else 1920.0
        val currentWidth = textureView.width
        // Scale is the smaller of the two axis ratios, capped at 1.0 so the snapshot is never
        // enlarged: a 3840x2160 texture gives 0.5, so the bitmap is 1920x1080, while a 1280x720
        // texture keeps scale 1.0. Sizes below 1 are treated as 1.
        val widthScale = targetWidth / (if (currentWidth < 1) 1 else currentWidth)
        val targetHeight = if (lowResolution) 540.0 else 1080.0
        val currentHeight = textureView.height
        val scale = min(1.0, min(widthScale, targetHeight / (if (currentHeight < 1) 1 else currentHeight)))
        val scaledWidth = (textureView.width * scale).toInt()
        val bitmapWidth = if (scaledWidth < 1) 1 else scaledWidth
        val scaledHeight = (textureView.height * scale).toInt()
        val bitmap = textureView.getBitmap(bitmapWidth, if (scaledHeight < 1) 1 else scaledHeight)
        if (bitmap != null) {
          val snapshotView = ImageView(view.context)
          snapshotView.setImageBitmap(bitmap)
          snapshotView.scaleType = ImageView.ScaleType.FIT_CENTER
          snapshotView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
          contentFrame.addView(snapshotView)
          snapshot = snapshotView
        }
      }
      // If no bitmap was taken, the overlay and the previous view both become null.
      view.overlayView = snapshot
      // Invisible rather than gone, so the player keeps its place in the layout.
      playerView.visibility = View.INVISIBLE
      previousView = snapshot
    }
    val current: View
    if (frameRequest.isVideo()) {
      if (playerView.parent == null) {
        contentFrame.addView(playerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      }
      // Shown, but alpha 0 keeps the player unseen for now.
      playerView.visibility = View.VISIBLE
      playerView.alpha = 0f
      // withTimeout throws if preparation takes longer than 15 seconds, so show() ends before the
      // new view is displayed.
      withTimeout(15000L, PreparePlayerTask(view, frameRequest, targetFile))
      current = view.playerView
    } else {
      var drawable: Drawable? = null
      val cached = view.decodeResult
      // A cached decode is used only when it was made for this frame's sha256.
      if (cached != null && cached.first == frameRequest.sha256) {
        drawable = cached.second
      }
      if (drawable == null) {
        drawable = view.decodeFrame(targetFile)
      }
      // The cache is cleared either way, so the same decoded drawable is not reused for a later
      // frame.
      view.decodeResult = null
      val imageView = ImageView(view.context)
      imageView.setImageDrawable(drawable)
      imageView.scaleType = ImageView.ScaleType.FIT_CENTER
      imageView.isFocusable = false
      imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
      view.contentFrame.addView(imageView)
      current = imageView
    }
    view.overlayView = current
    view.contentFrame.bringChildToFront(current)
    current.visibility = View.VISIBLE
    // Resets alpha, scale and translation, which undoes the alpha 0 given to the player above.
    current.alpha = 1f
    current.scaleX = 1f
    current.scaleY = 1f
    current.translationX = 0f
    // When animate is true, dwellTime is 0, so no transition plays here.
    val dwellTime = if (animate) 0.0 else frameRequest.effectDuration(frameRequest.effect, frameRequest.effectOptions)
    if (dwellTime > 0.0) {
      view.playTransition(current, frameRequest.effect, dwellTime, true)
    }
    scope.launch(block = PreviousViewTask(dwellTime, view, previousView))
    progressTracker.notifyShown()
    val viewJob = scope.launch(block = CurrentViewTask(animate, frameRequest, view, current))
    try {
      if (frameRequest.isVideo()) {
        view.awaitDelay(frameRequest)
      } else {
        // Truncates to whole milliseconds, so 2.5 seconds becomes 2500 ms.
        delay((frameRequest.delaySeconds * 1000.0).toLong())
      }
    } finally {
      // Runs even if the wait is cancelled, so the view job is stopped and the busy flag is always
      // cleared.
      viewJob.cancel()
      view.busyListener.setBusy(false)
    }
  }
}
