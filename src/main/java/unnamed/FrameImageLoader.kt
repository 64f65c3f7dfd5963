package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A decoded frame kept with the hash of the file it came from. */
typealias CachedImage = Pair<String, Drawable>

@JvmInline
value class PixelDimension(val px: Int)

data class PixelSize(val width: PixelDimension, val height: PixelDimension)

class FixedSizeResolver(val size: PixelSize)

/** A target that binds a load to a view's life; the requests built here have none. */
interface ViewBoundTarget

enum class ExtraKeys { LIFECYCLE }

class ImageRequest(
    val context: Context,
    val data: Any?,
    val sizeResolver: FixedSizeResolver?,
    val target: Any? = null,
    private val extras: Map<ExtraKeys, Any> = emptyMap()
) {
    fun getExtra(key: ExtraKeys): Any? = extras[key]
}

class ImageRequestBuilder(private val context: Context) {
    var data: Any? = null
    var sizeResolver: FixedSizeResolver? = null

    fun build() = ImageRequest(context, data, sizeResolver)
}

sealed interface ImageResult

class LoadSuccess(val image: Bitmap) : ImageResult

/** The file is missing, not a file, or no image BitmapFactory can read. */
data object LoadFailure : ImageResult

fun Bitmap.asDrawable(resources: Resources): Drawable = BitmapDrawable(resources, this)

/** Decodes image files, scaled to fit the request's size with their aspect kept. */
class FrameImageLoader(context: Context) {

    // The type tells how the load was started; 1, a direct call awaiting its result, is the only one made.
    suspend fun execute(request: ImageRequest, type: Int): ImageResult = withContext(Dispatchers.IO) {
        val path = (request.data as? File)?.takeIf { it.isFile }?.path ?: return@withContext LoadFailure
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return@withContext LoadFailure
        }
        val size = request.sizeResolver?.size
        val width = size?.width?.px ?: bounds.outWidth
        val height = size?.height?.px ?: bounds.outHeight
        // Samples by the largest power of two that still leaves the image at least as large as its fitted size.
        val fit = min(width.toDouble() / bounds.outWidth, height.toDouble() / bounds.outHeight)
        var sampleSize = 1
        while (fit * sampleSize * 2 <= 1.0) {
            sampleSize *= 2
        }
        val sampled = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return@withContext LoadFailure
        val scale = min(width.toDouble() / sampled.width, height.toDouble() / sampled.height)
        if (scale == 1.0) {
            return@withContext LoadSuccess(sampled)
        }
        val scaled = Bitmap.createScaledBitmap(
            sampled,
            (sampled.width * scale).toInt().coerceAtLeast(1),
            (sampled.height * scale).toInt().coerceAtLeast(1),
            true
        )
        if (scaled !== sampled) {
            sampled.recycle()
        }
        LoadSuccess(scaled)
    }
}
