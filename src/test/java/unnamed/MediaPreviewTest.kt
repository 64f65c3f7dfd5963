/*
 * Drives MediaPreviewView under Robolectric. show runs a PlayerSnapshotTransition on the main
 * looper while advancing the fake clock, and measures busy time through the view's BusyListener.
 * The tests cover images and videos shown in turn, the animator properties each transition name
 * starts, how large a decoded frame may be before and after layout and on low-RAM devices, and how
 * a 90 degree rotation swaps the content frame's sides. Each test releases the view's player when
 * done.
 */
package unnamed

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.View.MeasureSpec
import androidx.media3.common.Player
import coil3.ImageLoader
import coil3.imageDecoderEnabled
import java.io.File
import java.time.Duration
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPreviewTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val tracker = ProgressTracker()

    private fun newView(lowRam: Boolean = false): MediaPreviewView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The low-RAM flag is set on the activity's ActivityManager before the view is built,
        // which decodeSize relies on to reach the low-RAM cap.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(lowRam)
        // The image decoder is disabled, so decoding takes the legacy bitmap path that the DECODE
        // check below relies on.
        return MediaPreviewView(activity, ImageLoader.Builder(activity).imageDecoderEnabled(false).build())
    }

    private fun png(name: String, width: Int, height: Int) = File(tmp.root, name).also { file ->
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Runs show() on the main looper with the fake clock advancing; gives the milliseconds the view was busy showing the frame.
    private fun show(view: MediaPreviewView, frame: FrameRequest, file: File): Long {
        var shownAt = -1L
        var endedAt = -1L
        // The listener gets true when the frame goes up and false when it ends; the difference of
        // the two uptimes is the returned duration, and it stays -1 minus -1 if neither fires.
        view.busyListener = BusyListener { if (it) shownAt = SystemClock.uptimeMillis() else endedAt = SystemClock.uptimeMillis() }
        val run = CoroutineScope(Dispatchers.Main).async { PlayerSnapshotTransition(view, frame, file, false, tracker).show(this) }
        while (!run.isCompleted) {
            // Each pass advances the fake clock by 10 ms, so measured times have about 10 ms
            // granularity, hence the 20 ms tolerance in the assertions; the 1 ms real sleep gives
            // other threads a moment between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
        // await rethrows any failure from show, which is how the DECODE error reaches the caller.
        runBlocking { run.await() }
        return endedAt - shownAt
    }

    private fun children(view: MediaPreviewView) = (0 until view.contentFrame.childCount).map { view.contentFrame.getChildAt(it) }

    /**
     * Flattens the running animator sets into the property names of their ObjectAnimator children,
     * in order.
     */
    private fun animated(view: MediaPreviewView) = view.runningAnimators.flatMap { it.childAnimations }.map { (it as ObjectAnimator).propertyName }

    @Test
    fun showsImagesAndVideosInTurn() {
        val view = newView()
        (view.context as Activity).setContentView(view)
        assertEquals(2000.0, show(view, FrameRequest("red.png", 0, "red", delaySeconds = 2.0), png("red", 32, 18)).toDouble(), 20.0)
        val red = view.overlayView!!
        assertEquals(1000.0, show(view, FrameRequest("blue.png", 0, "blue", delaySeconds = 1.0, effect = "slide"), png("blue", 18, 32)).toDouble(), 20.0)
        // The old view has left after its fade.
        assertNull(red.parent)
        assertEquals(listOf(view.overlayView), children(view))
        // The two-second sample video plays to its end (no decoder here: on its media clock), before its 5 s plus one.
        val clip = File("samples/clip.mp4")
        val played = show(view, FrameRequest("clip.mp4", 0, "clip", "video", 5.0, "zoom"), clip)
        assertTrue("$played ms", played in 1900..2500)
        assertEquals(Player.STATE_ENDED, view.player.playbackState)
        assertEquals(listOf<View>(view.playerView), children(view))
        // The player zoomed in while the image faded out.
        assertEquals(listOf("scaleX", "scaleY", "alpha", "alpha"), animated(view))
        // Listed for half a second, it is cut after 1.5 s.
        assertEquals(1500.0, show(view, FrameRequest("clip.mp4", 0, "clip", "video", 0.5), clip).toDouble(), 20.0)
        assertEquals(Player.STATE_READY, view.player.playbackState)
        // Legacy graphics decode any bytes into a bitmap, so a missing file stands for an unreadable one.
        val error = runCatching { show(view, FrameRequest("gone.png", 0, "gone"), File(tmp.root, "gone")) }.exceptionOrNull()
        assertEquals("DECODE", error?.message)
        view.player.release()
    }

    @Test
    fun transitionChoice() {
        val view = newView()
        fun animated(transition: String, seconds: Double): List<String?> {
            // runningAnimators is cleared first so only this call's animators are listed.
            view.runningAnimators.clear()
            view.playTransition(View(view.context), transition, seconds, true)
            return animated(view)
        }
        assertEquals(listOf("alpha"), animated("fade", 0.5))
        assertEquals(listOf("translationX"), animated("slide", 0.5))
        assertEquals(listOf("scaleX", "scaleY", "alpha"), animated("zoom", 0.5))
        assertEquals(listOf("alpha"), animated("other", 0.5))
        assertEquals(listOf<String?>(), animated("none", 0.5))
        // A zero duration starts no animation, even for fade.
        assertEquals(listOf<String?>(), animated("fade", 0.0))
        view.player.release()
    }

    private fun layOut(view: MediaPreviewView, width: Int, height: Int) {
        // EXACTLY specs force the given size, which decodeFrame then takes as the frame size.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    @Test
    fun decodeSize() {
        val file = png("small", 16, 9)
        fun decoded(view: MediaPreviewView, width: Int, height: Int): Pair<Int, Int> {
            layOut(view, width, height)
            val bitmap = (runBlocking { view.decodeFrame(file) } as BitmapDrawable).bitmap
            view.player.release()
            return bitmap.width to bitmap.height
        }
        // Floors before layout, the frame's size after, low-RAM caps.
        assertEquals(960 to 540, decoded(newView(), 0, 0))
        assertEquals(1280 to 720, decoded(newView(), 1280, 720))
        assertEquals(960 to 540, decoded(newView(lowRam = true), 1920, 1080))
        // Other devices are capped at 3840x2160, kept within 1/48 of the heap in pixels.
        val scale = min(1.0, sqrt(Runtime.getRuntime().maxMemory() / 48.0 / (3840.0 * 2160.0)))
        val (width, height) = decoded(newView(), 5000, 3000)
        assertEquals(3840 * scale, width.toDouble(), 1.0)
        assertEquals(2160 * scale, height.toDouble(), 1.0)
    }

    @Test
    fun rotationSwapsContentFrameSides() {
        val view = newView()
        layOut(view, 1920, 1080)
        assertEquals(1920 to 1080, view.contentFrame.width to view.contentFrame.height)
        view.rotation = 90
        view.requestLayout()
        layOut(view, 1920, 1080)
        assertEquals(1080 to 1920, view.contentFrame.width to view.contentFrame.height)
        // A 1080x1920 frame centred in a 1920x1080 view has its left at (1920 - 1080) / 2 = 420
        // and its top at (1080 - 1920) / 2 = -420.
        assertEquals(420 to -420, view.contentFrame.left to view.contentFrame.top)
        assertEquals(90f, view.contentFrame.rotation)
        view.player.release()
    }
}
