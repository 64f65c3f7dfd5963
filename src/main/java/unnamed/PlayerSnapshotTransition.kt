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
 * Replaces the view shown by [onFinished] with the image or video of [frameRequest]
 * and waits until its display time is over.
 */
class PlayerSnapshotTransition(private val onFinished: MediaPreviewView, private val frameRequest: FrameRequest,
                               private val targetFile: File, private val animate: Boolean, private val progressTracker: ProgressTracker) {

  suspend fun show(scope: CoroutineScope) {
    val playerContainerLocal = onFinished.contentFrame
    val playerControlsLocal = onFinished.playerView
    // Running animations are cancelled so they cannot alter the views being reset below.
    for (animator in onFinished.runningAnimators) {
      animator.cancel()
    }
    onFinished.runningAnimators.clear()
    var previousView: View? = onFinished.overlayView
    if (previousView === playerControlsLocal) {
      val lowResolution = onFinished.lowRamDevice
      val surface = playerControlsLocal.videoSurfaceView
      val textureView = surface as? TextureView
      var snapshot: ImageView? = null
      if (textureView != null) {
        // Copy the last video frame at a bounded size so it stays visible while the player is hidden
        val targetWidth = if (lowResolution) 960.0 else 1920.0
        val currentWidth = textureView.width
        val widthScale = targetWidth / (if (currentWidth < 1) 1 else currentWidth)
        val targetHeight = if (lowResolution) 540.0 else 1080.0
        val currentHeight = textureView.height
        val scale = min(1.0, min(widthScale, targetHeight / (if (currentHeight < 1) 1 else currentHeight)))
        val scaledWidth = (textureView.width * scale).toInt()
        val bitmapWidth = if (scaledWidth < 1) 1 else scaledWidth
        val scaledHeight = (textureView.height * scale).toInt()
        val bitmap = textureView.getBitmap(bitmapWidth, if (scaledHeight < 1) 1 else scaledHeight)
        if (bitmap != null) {
          val views = ImageView(onFinished.context)
          views.setImageBitmap(bitmap)
          views.scaleType = ImageView.ScaleType.FIT_CENTER
          views.layoutParams = FrameLayout.LayoutParams(-1, -1)
          playerContainerLocal.addView(views)
          snapshot = views
        }
      }
      // With no bitmap, there is no previous view left to hand to PreviousViewTask.
      onFinished.overlayView = snapshot
      // 4 is View.INVISIBLE, so the player keeps its place in the layout.
      playerControlsLocal.visibility = 4
      previousView = snapshot
    }
    val current: View
    if (frameRequest.isVideo()) {
      if (playerControlsLocal.parent == null) {
        playerContainerLocal.addView(playerControlsLocal, FrameLayout.LayoutParams(-1, -1))
      }
      // 0 is View.VISIBLE, and alpha 0 keeps the player unseen for now.
      playerControlsLocal.visibility = 0
      playerControlsLocal.alpha = 0f
      // Throws TimeoutCancellationException if preparation takes longer than 15 seconds.
      withTimeout(15000L, PreparePlayerTask(onFinished, frameRequest, targetFile))
      current = onFinished.playerView
    } else {
      var drawable: Drawable? = null
      val cached = onFinished.decodeResult
      // The preloaded drawable is used only when its hash matches, and it is cleared either way.
      if (cached != null && cached.first == frameRequest.sha256) {
        drawable = cached.second
      }
      if (drawable == null) {
        drawable = onFinished.decodeFrame(targetFile)
      }
      onFinished.decodeResult = null
      val imageView2 = ImageView(onFinished.context)
      imageView2.setImageDrawable(drawable)
      imageView2.scaleType = ImageView.ScaleType.FIT_CENTER
      imageView2.isFocusable = false
      imageView2.layoutParams = FrameLayout.LayoutParams(-1, -1)
      onFinished.contentFrame.addView(imageView2)
      current = imageView2
    }
    // Resets any transform left on the view by earlier effects.
    onFinished.overlayView = current
    onFinished.contentFrame.bringChildToFront(current)
    current.visibility = 0
    current.alpha = 1f
    current.scaleX = 1f
    current.scaleY = 1f
    current.translationX = 0f
    // When animate is true, dwell time is 0 and no effect is started.
    val dwellTime = if (animate) 0.0 else frameRequest.effectDuration(frameRequest.effect, frameRequest.effectOptions)
    if (dwellTime > 0.0) {
      onFinished.playTransition(current, frameRequest.effect, dwellTime, true)
    }
    scope.launch(block = PreviousViewTask(dwellTime, onFinished, previousView))
    progressTracker.notifyShown()
    val viewJob = scope.launch(block = CurrentViewTask(animate, frameRequest, onFinished, current))
    try {
      if (frameRequest.isVideo()) {
        onFinished.awaitDelay(frameRequest)
      } else {
        // Duration is in seconds, so 2.5 becomes 2500 ms.
        delay((frameRequest.delaySeconds * 1000.0).toLong())
      }
    } finally {
      // Also runs on timeout or cancellation, so the busy flag is always cleared.
      viewJob.cancel()
      onFinished.busyListener.setBusy(false)
    }
  }
}
