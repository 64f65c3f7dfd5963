/*
 * Shows a media preview in a black, clipped frame that holds a content frame, a video player view
 * and an optional overlay, and can rotate that content frame. The init block builds the player
 * once and attaches it to the player view. decodeFrame sizes an image decode from the content
 * frame, the device's RAM class and the heap limit. loadFrame stores each decoded drawable with
 * its file hash in decodeResult. onMeasure and onLayout swap the content frame's dimensions for a
 * non-zero rotation, centre the frame and rotate it about its middle, while playTransition
 * animates any view and records each animator set in runningAnimators.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.media3.common.util.Assertions
import androidx.media3.ui.PlayerView
import coil3.ImageLoader
import coil3.asDrawable
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.lifecycle
import coil3.size.Dimension
import coil3.size.Size
import coil3.size.SizeResolver
import coil3.target.ViewTarget
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** A decoded frame kept with the hash of the file it came from. */
typealias CachedImage = Pair<String, Drawable>

class MediaPreviewView(
    context: Context,
    @JvmField val imageLoader: ImageLoader
) : FrameLayout(context) {

    // Holds the last frame finished by loadFrame, paired with the sha256 of its request, so
    // callers can match a cached drawable to its file.
    @JvmField
    var decodeResult: CachedImage? = null

    @JvmField
    val contentFrame = FrameLayout(context)

    @JvmField
    val playerView: PlayerView

    @JvmField
    val player: VideoPlayer

    @JvmField
    var overlayView: View? = null

    // The default listener keeps the screen on while the reported busy flag is true and lets it
    // turn off when the flag is false.
    @JvmField
    var busyListener = BusyListener { keepScreenOn = it }

    // The non-null assertion throws while the view is being constructed if the ActivityManager
    // service is unavailable. The flag is read once and later picks the smaller decode caps.
    @JvmField
    val lowRamDevice = context.getSystemService(ActivityManager::class.java)!!.isLowRamDevice

    // Degrees, since onLayout passes it straight to View.rotation. Any value other than
    // NO_ROTATION makes onMeasure swap the content frame's width and height.
    @JvmField
    var rotation = NO_ROTATION

    @JvmField
    val runningAnimators = ArrayList<AnimatorSet>()

    init {
        playerView = LayoutInflater
            .from(context)
            .inflate(R.layout.fw_preview_player, contentFrame, false) as PlayerView
        val playerBuilder = VideoPlayerBuilder(context)
        // Fails if this builder was already built, then marks it, so one builder can never yield
        // two players.
        Assertions.checkState(!playerBuilder.buildCalled)
        playerBuilder.buildCalled = true
        player = VideoPlayer(playerBuilder)

        setBackgroundColor(Color.BLACK)
        clipChildren = true
        contentFrame.clipChildren = true
        addView(contentFrame)
        playerView.player = player
        playerView.useController = false
        playerView.isFocusable = false
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
    }

    fun playTransition(
        view: View,
        transition: String,
        durationSeconds: Double,
        entering: Boolean
    ) {
        // An empty name, "none" or a zero or negative duration means no animation, and the view
        // keeps its current properties.
        if (transition.isEmpty() || transition == "none" || durationSeconds <= 0.0) {
            return
        }
        val animators: List<Animator> = if (transition == "slide") {
            listOf(
                ObjectAnimator.ofFloat(
                    view,
                    View.TRANSLATION_X,
                    if (entering) contentFrame.width.toFloat() else 0.0f,
                    if (entering) 0.0f else -contentFrame.width.toFloat()
                )
            )
        } else if (transition == "zoom") {
            listOf(
                ObjectAnimator.ofFloat(
                    view,
                    View.SCALE_X,
                    if (entering) 1.06f else 1.0f,
                    if (entering) 1.0f else 1.06f
                ),
                ObjectAnimator.ofFloat(
                    view,
                    View.SCALE_Y,
                    if (entering) 1.06f else 1.0f,
                    if (entering) 1.0f else 1.06f
                ),
                ObjectAnimator.ofFloat(
                    view,
                    View.ALPHA,
                    if (entering) 0.0f else 1.0f,
                    if (entering) 1.0f else 0.0f
                )
            )
        } else {
            // Any transition name other than "slide" or "zoom" falls back to a plain fade.
            listOf(
                ObjectAnimator.ofFloat(
                    view,
                    View.ALPHA,
                    if (entering) 0.0f else 1.0f,
                    if (entering) 1.0f else 0.0f
                )
            )
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animators)
        // Seconds become milliseconds by truncation, so 0.25 gives 250 ms and 0.0004 gives 0 ms.
        animatorSet.duration = (durationSeconds * 1000.0).toLong()
        animatorSet.interpolator = if (entering) DecelerateInterpolator() else AccelerateInterpolator()
        runningAnimators.add(animatorSet)
        animatorSet.start()
    }

    suspend fun decodeFrame(file: File): Drawable {
        val maxWidth: Int
        val maxHeight: Int

        if (lowRamDevice) {
            maxWidth = 960
            maxHeight = 540
        } else {
            maxWidth = 3840
            maxHeight = 2160
        }

        // The content frame's size is raised to at least 960x540 and then capped by the RAM class.
        // For example, a 1920x1080 frame gives 1920x1080 on a normal device and 960x540 on a
        // low-RAM one.
        val width = contentFrame.width.coerceAtLeast(960)
        val targetWidth = minOf(maxWidth, width)
        val height = contentFrame.height.coerceAtLeast(540)
        val targetHeight = minOf(maxHeight, height)
        // Shrinks the target size so the decoded frame stays within a fraction of the heap.
        val memoryBudget = Runtime.getRuntime().maxMemory() / 48.0
        // The budget divided by the pixel count gives an area ratio, and its square root scales
        // both sides evenly, never above 1. With a 64 MiB heap and a 1920x1080 target, 1398101 /
        // 2073600 is about 0.674, the square root is about 0.821, and the request becomes
        // 1576x886.
        val scale = minOf(1.0, sqrt(memoryBudget / (targetWidth.toDouble() * targetHeight.toDouble())))
        val w = (targetWidth * scale).toInt().coerceAtLeast(1)
        val h = (targetHeight * scale).toInt().coerceAtLeast(1)
        val builder = ImageRequest.Builder(context)
        builder.data(file)
        if (w <= 0) {
            throw IllegalArgumentException("px must be > 0.")
        }
        val widthDimension = Dimension.Pixels(w)
        if (h <= 0) {
            throw IllegalArgumentException("px must be > 0.")
        }
        val heightDimension = Dimension.Pixels(h)
        builder.size(SizeResolver(Size(widthDimension, heightDimension)))
        val request = builder.build()
        val result = if (request.target !is ViewTarget<*> && request.lifecycle == null) {
            imageLoader.execute(request)
        } else {
            coroutineScope {
                imageLoader.execute(request)
            }
        }
        // A failed result, a missing image or an image that yields no drawable all end in
        // error("DECODE"), which throws IllegalStateException to the caller of loadFrame.
        val image = (result as? SuccessResult)?.image

        if (image != null) {
            val drawable = image.asDrawable(resources)
            if (drawable != null) {
                return drawable
            }
        }
        error("DECODE")
    }

    suspend fun awaitDelay(frameRequest: FrameRequest) {
        // The wait allows one second beyond the requested delay, so 2.5 s becomes 3500 ms. On
        // timeout, withTimeoutOrNull returns null instead of throwing, and that result is
        // discarded.
        withTimeoutOrNull(
            ((frameRequest.delaySeconds + 1.0) * 1000.0).toLong(),
            CoroutineBlock(this, null, 5)
        )
    }

    suspend fun loadFrame(
        frameRequest: FrameRequest,
        file: File
    ) {
        // Cancellation is checked only before decoding starts. A request cancelled during the
        // decode still replaces decodeResult.
        if (frameRequest.isCancelled()) {
            return
        }
        decodeResult = CachedImage(
            frameRequest.sha256,
            decodeFrame(file)
        )
    }

    public override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        val height = MeasureSpec.getSize(heightSpec)

        setMeasuredDimension(width, height)
        // With a non-zero rotation the content frame is measured with the sides swapped, so a
        // 1080x1920 view gets a 1920x1080 content frame that fills it once turned.
        contentFrame.measure(
            MeasureSpec.makeMeasureSpec(if (rotation == NO_ROTATION) width else height, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(if (rotation == NO_ROTATION) height else width, MeasureSpec.EXACTLY)
        )
    }

    public override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val measuredWidth = contentFrame.measuredWidth
        val measuredHeight = contentFrame.measuredHeight
        // Centres the content frame even when it is larger than this view on one axis. With a
        // 1080x1920 view and 1920x1080 content, the bounds are (-420, 420, 1500, 1500).
        contentFrame.layout(
            (width - measuredWidth) / 2,
            (height - measuredHeight) / 2,
            (width + measuredWidth) / 2,
            (height + measuredHeight) / 2
        )
        // The pivot is the frame's own centre, so the rotation turns it in place over the centred
        // bounds and not about its corner.
        contentFrame.pivotX = measuredWidth / 2.0f
        contentFrame.pivotY = measuredHeight / 2.0f
        contentFrame.rotation = rotation.toFloat()
    }

    public override fun onSizeChanged(
        width: Int,
        height: Int,
        oldWidth: Int,
        oldHeight: Int
    ) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // A size change alters the MeasureSpecs that the content frame's swapped dimensions come
        // from, so a new measure and layout pass is requested.
        requestLayout()
    }

    companion object {
        const val NO_ROTATION: Int = 0
    }
}
