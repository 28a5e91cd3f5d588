/*
 * Builds the bitmaps used as map markers: a scaled bus image, stop markers drawn from drawables,
 * street name tags and turn arrows. Every icon except the street tag is stored in one of the
 * private fields the first time it is built. After that the same Bitmap instance is returned,
 * whichever Context is passed. Street tags are drawn fresh on each call because their width
 * depends on the text.
 */
package cl.belmevio.map.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.content.Context
import androidx.core.content.ContextCompat
import cl.belmevio.map.R

object MapIconFactory {
    /**
     * Each field stays null until its getter first runs, and only this object's getters assign it.
     */
    private var cachedBusBitmap: Bitmap? = null
    private var cachedPassedStopBitmap: Bitmap? = null
    private var cachedNextStopBitmap: Bitmap? = null
    private var cachedNextStopGlowBitmap: Bitmap? = null
    private var cachedRemainingStopBitmap: Bitmap? = null
    private var cachedRightArrowBitmap: Bitmap? = null
    private var cachedLeftArrowBitmap: Bitmap? = null

    /**
     * Height is fixed at 135 px and width follows the aspect ratio, with a 40 px floor; e.g. a
     * 200x300 image gives ratio 0.667 and 90x135, while 50x300 gives 22, which is raised to 40.
     */
    fun getBusIcon(context: Context): Bitmap {
        cachedBusBitmap?.let { return it }
        val rawBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_bus_marker)
        
        // A failed decode or a zero height yields a blank 120x120 bitmap, which is cached as well,
        // so decoding is not retried.
        val scaledBitmap = if (rawBitmap != null && rawBitmap.height > 0) {
            val targetHeight = 135
            val ratio = rawBitmap.width.toFloat() / rawBitmap.height.toFloat()
            val targetWidth = Math.max(40, (targetHeight * ratio).toInt())
            Bitmap.createScaledBitmap(rawBitmap, targetWidth, targetHeight, true)
        } else {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        }
        
        cachedBusBitmap = scaledBitmap
        return scaledBitmap
    }

    /**
     * Stretches the drawable over the whole requested size; if the resource can't be loaded, an
     * empty bitmap of that size is returned instead.
     */
    private fun vectorToBitmap(context: Context, drawableResId: Int, widthPx: Int = 76, heightPx: Int = 76): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableResId)
            ?: return Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, widthPx, heightPx)
        drawable.draw(canvas)
        return bitmap
    }

    fun getParaderoPasadoIcon(context: Context): Bitmap {
        cachedPassedStopBitmap?.let { return it }
        val icon = vectorToBitmap(context, R.drawable.ic_stop_green, 76, 76)
        cachedPassedStopBitmap = icon
        return icon
    }

    /**
     * The glow variant is 88 px against 76 px; the plain one matches the passed-stop icon's
     * resource and size but has its own cache field, so it is a separate bitmap.
     */
    fun getParaderoProximoIcon(context: Context, isGlowState: Boolean = false): Bitmap {
        return if (isGlowState) {
            cachedNextStopGlowBitmap ?: vectorToBitmap(context, R.drawable.ic_stop_green_glow, 88, 88).also { cachedNextStopGlowBitmap = it }
        } else {
            cachedNextStopBitmap ?: vectorToBitmap(context, R.drawable.ic_stop_green, 76, 76).also { cachedNextStopBitmap = it }
        }
    }

    fun getParaderoPendienteIcon(context: Context): Bitmap {
        cachedRemainingStopBitmap?.let { return it }
        val icon = vectorToBitmap(context, R.drawable.ic_stop_red, 76, 76)
        cachedRemainingStopBitmap = icon
        return icon
    }

    /**
     * Non-next stops get the pending icon; the passed-stop icon is never chosen here.
     */
    fun getParaderoIcon(context: Context, isNext: Boolean): Bitmap {
        return if (isNext) {
            getParaderoProximoIcon(context, isGlowState = false)
        } else {
            getParaderoPendienteIcon(context)
        }
    }

    fun getStreetNameTagBitmap(context: Context, streetName: String): Bitmap {
        // Blank or whitespace-only names fall back to a fixed label, so the tag always shows text.
        val cleanName = streetName.ifBlank { "SANTIAGO" }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val textWidth = textPaint.measureText(cleanName)
        val paddingX = 22f
        // Text width plus 22 px on each side, raised to at least 120 below; e.g. 100 px of text
        // gives 144, and 50 px gives 94, which becomes 120.
        val width = (textWidth + (paddingX * 2)).toInt()
        val height = 60
        
        val bitmap = Bitmap.createBitmap(Math.max(120, width), height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val paintBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D50000")
            style = Paint.Style.FILL
        }
        
        val paintBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        
        // Inset by 4 px so the 3 px border, which is centred on the rectangle's edge, is not
        // clipped at the bitmap bounds.
        val rect = RectF(4f, 4f, bitmap.width - 4f, height - 4f)
        canvas.drawRoundRect(rect, 18f, 18f, paintBg)
        canvas.drawRoundRect(rect, 18f, 18f, paintBorder)
        
        // Centres the text horizontally and puts its baseline 40 px down the 60 px tag.
        canvas.drawText(cleanName, (bitmap.width - textWidth) / 2f, height - 20f, textPaint)
        
        return bitmap
    }

    fun getManeuverArrowBitmap(context: Context, isRight: Boolean): Bitmap {
        if (isRight && cachedRightArrowBitmap != null) return cachedRightArrowBitmap!!
        if (!isRight && cachedLeftArrowBitmap != null) return cachedLeftArrowBitmap!!

        val size = 90
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        
        val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
        
        // Closed outline of a bent arrow in a 90 px square; the left path mirrors the right across
        // x = 45, e.g. the tip at x 84 becomes x 6.
        val path = Path()
        if (isRight) {
            // Flecha hacia la derecha
            path.moveTo(22f, 75f)
            path.lineTo(22f, 40f)
            path.cubicTo(22f, 22f, 32f, 18f, 50f, 18f)
            path.lineTo(60f, 18f)
            path.lineTo(60f, 6f)
            path.lineTo(84f, 26f)
            path.lineTo(60f, 46f)
            path.lineTo(60f, 32f)
            path.lineTo(44f, 32f)
            path.cubicTo(34f, 32f, 32f, 38f, 32f, 46f)
            path.lineTo(32f, 75f)
            path.close()
        } else {
            // Flecha hacia la izquierda
            path.moveTo(68f, 75f)
            path.lineTo(68f, 40f)
            path.cubicTo(68f, 22f, 58f, 18f, 40f, 18f)
            path.lineTo(30f, 18f)
            path.lineTo(30f, 6f)
            path.lineTo(6f, 26f)
            path.lineTo(30f, 46f)
            path.lineTo(30f, 32f)
            path.lineTo(46f, 32f)
            path.cubicTo(56f, 32f, 58f, 38f, 58f, 46f)
            path.lineTo(58f, 75f)
            path.close()
        }
        
        // The fill is drawn first so that the black outline is painted over its edges.
        canvas.drawPath(path, paintFill)
        canvas.drawPath(path, paintStroke)
        
        if (isRight) {
            cachedRightArrowBitmap = bitmap
        } else {
            cachedLeftArrowBitmap = bitmap
        }
        
        return bitmap
    }
}
