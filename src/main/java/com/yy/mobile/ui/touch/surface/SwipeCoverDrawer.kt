/*
 * Draws the cover that follows the finger while the user swipes between live rooms. The cover
 * shows the previous or next room's bitmap, or a default loading-background bitmap resized to the
 * cover size, with a hint line, a chevron and three dots. setWidthHeight should run first: it sets
 * the cover size and starts decoding the default bitmap on an IO thread. Until that decode
 * finishes, a draw with no neighbour bitmap paints no picture. drawCover(canvas, posInfo) records
 * the position and places every element relative to its y, and hideCover clears the canvas and
 * forgets the position. The window size is read from the current activity on the first draw. It is
 * used both for the destination rectangle and for the crop aspect ratio.
 */
package com.yy.mobile.ui.touch.surface

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect

import com.yy.mobile.base.utils.DensityUtils
import com.yy.mobile.plugin.pluginunionlive.R
import com.yy.mobile.ui.activity.GlobalActivityManager
import com.yy.mobile.util.ResolutionUtils
import com.yy.mobile.util.log.MLog

import io.reactivex.schedulers.Schedulers

class SwipeCoverDrawer(val context: Context) {
    /**
     * The last position drawn; it is null after hideCover and is exposed through currentPos.
     */
    private var mCurrentPos: CoverPosInfo? = null

    /**
     * Set by setWidthHeight and zero until then, so before that call the centre x is 0 and
     * coverHeight falls back to the screen height.
     */
    private var mCoverWidth: Int = 0
    private var mCoverHeight: Int = 0
    private var mCoverPaint: Paint? = null
    private val coverMatrix: Matrix
    private var mCoverBitmap: Bitmap? = null
    /**
     * Set from outside: mPrevBitmap is drawn when swiping to top and mNextBitmap when swiping to
     * bottom; when the one needed is null, the default cover bitmap is drawn.
     */
    var mNextBitmap: Bitmap? = null
    var mPrevBitmap: Bitmap? = null
    /**
     * Filled on the first drawCover and not refreshed afterwards, because it is only checked
     * against 0.
     */
    private var windowWidth: Int = 0
    private var windowHeight: Int = 0

    private var mTextPaint: Paint? = null
    private var topTitleWidth: Int = 0
    private var bottomTitleWidth: Int = 0
    private val titleMargin: Float

    private var mArrowPaint: Paint? = null
    private val topArrowPath: Path
    private val bottomArrowPath: Path
    private val arrowMargin: Float

    private var mCirclePaint: Paint? = null
    private val circleMargin: Float

    private var currentDeltaY: Float = -1f

    companion object {
        const val DIRECTION_TO_TOP: Int = 1
        const val DIRECTION_TO_BOTTOM: Int = 2
        private const val TAG = "SwipeCoverDrawer"
        private const val topTitle: String = "上拉换个直播看看～"
        private const val bottomTitle: String = "下拉换个直播看看～"
    }

    init {
        initPaint()
        // This must follow initPaint; with a null text paint the measured widths would stay 0 and
        // the hints would not be centred.
        initTextWidth()
        coverMatrix = Matrix()
        // These margins are offsets from the swipe position y: the text is furthest away, then the
        // arrow, then the dots.
        titleMargin = DensityUtils.dp2px(85f)
        topArrowPath = Path()
        bottomArrowPath = Path()
        arrowMargin = DensityUtils.dp2px(45f)

        circleMargin = DensityUtils.dp2px(30f)
    }

    private fun initPaint() {
        mCoverPaint = Paint().apply {
            isAntiAlias = true
        }
        mTextPaint = Paint().apply {
            isDither = true
            isAntiAlias = true
            color = Color.WHITE
            textSize = DensityUtils.dp2px(12f)
        }
        mArrowPaint = Paint().apply {
            strokeWidth = 2f
            color = Color.parseColor("#FFD800")
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        mCirclePaint = Paint().apply {
            strokeWidth = 5f
            color = Color.parseColor("#FFD800")
            strokeCap = Paint.Cap.ROUND
        }
    }

    private fun initTextWidth() {
        if (topTitleWidth == 0) {
            Rect().apply {
                mTextPaint?.getTextBounds(topTitle, 0, topTitle.length, this)
                topTitleWidth = this.width()
            }
        }
        if (bottomTitleWidth == 0) {
            Rect().apply {
                mTextPaint?.getTextBounds(bottomTitle, 0, bottomTitle.length, this)
                bottomTitleWidth = this.width()
            }
        }
    }

    val coverHeight: Int get() = if (mCoverHeight > 0) mCoverHeight else ResolutionUtils.getScreenHeight(context)
    val currentPos: CoverPosInfo? get() = mCurrentPos

    fun hideCover(canvas: Canvas) {
        MLog.info(TAG, "hideCover: draw transparent")
        mCurrentPos = null
        // CLEAR mode wipes the pixels instead of blending a transparent colour over them.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    fun drawCover(canvas: Canvas, posInfo: CoverPosInfo?) {
        if (posInfo == null) return

        // Example with cover and window both 1920 high and positionY 600: to-bottom gives dy =
        // -1320, so the cover's bottom edge sits at 600 and it slides in from above; to-top puts
        // the cover's top edge at 600, so it rises from below.
        val dy =
            if (posInfo.getDirection() == DIRECTION_TO_TOP) posInfo.getPositionY()
            else (-mCoverHeight + posInfo.getPositionY())

        if (windowHeight == 0 || windowWidth == 0) {
            val act: Activity? = GlobalActivityManager.getCurrentActivity()
            windowHeight = ResolutionUtils.getScreenHeight(act)
            windowWidth = ResolutionUtils.getScreenWidth(act)
        }

        this.mCurrentPos = posInfo

        // To-top places the elements below positionY, and to-bottom places them above it. Any
        // other direction value still stores the position but draws nothing.
        if (posInfo.getDirection() == DIRECTION_TO_TOP) {
            val center = mCoverWidth / 2f
            val titleDy = posInfo.getPositionY() + titleMargin
            val titleDx = (mCoverWidth - topTitleWidth) / 2f
            val arrowDy = posInfo.getPositionY() + arrowMargin
            val circleDy = posInfo.getPositionY() + circleMargin

            drawCover(canvas, dy, mPrevBitmap)
            drawText(canvas, titleDx, titleDy, true)
            drawArrow(canvas, center, arrowDy, true)
            drawCircle(canvas, center, circleDy)
        } else if (posInfo.getDirection() == DIRECTION_TO_BOTTOM) {
            val  center = mCoverWidth / 2f
            val titleDy = posInfo.getPositionY() - titleMargin
            val titleDx = (mCoverWidth - bottomTitleWidth) / 2f
            val arrowDy = posInfo.getPositionY() - arrowMargin
            // The dots are drawn upward from circleDy. With positionY 600, to-bottom puts them at
            // 545, 560 and 575, while to-top puts them at 600, 615 and 630.
            val circleDy = posInfo.getPositionY() - circleMargin + 5

            drawCover(canvas, dy, mNextBitmap)
            drawText(canvas, titleDx, titleDy, false)
            drawArrow(canvas, center, arrowDy, false)
            drawCircle(canvas, center, circleDy)
        }
    }

    private fun drawCover(canvas: Canvas, dy: Float, bitmap: Bitmap?) {
        MLog.info("devuser", "drawCover = $dy")
        currentDeltaY = dy
        // The destination is window-sized with its top at dy, and the bitmap is stretched into it.
        val dstRect = Rect(0, dy.toInt(), windowWidth, windowHeight + dy.toInt())
        if (bitmap != null) {
            // A neighbour bitmap is first cropped to the window aspect ratio, so stretching it
            // into dstRect keeps its proportions; the default cover is drawn as already resized.
            canvas.drawBitmap(cropToWindow(bitmap), null, dstRect, mCoverPaint)
        } else {
            mCoverBitmap?.also {
                canvas.drawBitmap(it, null, dstRect, mCoverPaint)
            }
        }
    }

    /**
     * Centre-crop rectangle with the window's aspect ratio. Example: window 1080x1920, bitmap
     * 1080x1080: cropWidth = 607.5, giving Rect(236, 0, 843, 1080).
     */
    fun windowCropRect(bitmapWidth:Int,bitmapHeight:Int):Rect{
        // Compares the bitmap height, scaled to the window width, with the window height. If it is
        // taller, the top and bottom are trimmed; otherwise the sides are. Example: window
        // 1080x1920 and bitmap 1080x2400 give cropHeight 1920 and Rect(0, 240, 1080, 2160).
        if ((bitmapHeight.toFloat() * windowWidth / bitmapWidth) > windowHeight) {
            val cropHeight=(windowHeight.toFloat() * bitmapWidth / windowWidth)
            return Rect(0, ((bitmapHeight-cropHeight)/2).toInt(),bitmapWidth, ((bitmapHeight+cropHeight)/2).toInt())
        } else {
            val cropWidth=(windowWidth.toFloat()*bitmapHeight/windowHeight)
            return Rect(((bitmapWidth-cropWidth)/2).toInt(),0, ((bitmapWidth+cropWidth)/2).toInt(), bitmapHeight)
        }
    }

    /**
     * Returns a new bitmap covering only the centre-crop rectangle of the source.
     */
    fun cropToWindow(bitmap: Bitmap):Bitmap{
        val rect=windowCropRect(bitmap.width, bitmap.height)
        return Bitmap.createBitmap(bitmap,rect.left, rect.top, rect.width(), rect.height())
    }
    private fun drawText(canvas: Canvas, dx: Float, dy: Float, isTop: Boolean) {
        mTextPaint?.also {
            if (isTop) canvas.drawText(topTitle, dx, dy, it)
            else canvas.drawText(bottomTitle, dx, dy, it)
        }
    }

    /**
     * Draws a chevron as two 11px strokes from the tip (dx, dy). To-top points up with the strokes
     * going down-left and down-right, and to-bottom points down. The stored paths are reset on
     * each call.
     */
    private fun drawArrow(canvas: Canvas, dx: Float, dy: Float, isTop: Boolean) {
        mArrowPaint?.also {
            if (isTop) {
                topArrowPath.reset()
                topArrowPath.moveTo(dx, dy)
                topArrowPath.rLineTo(-11f, 11f)
                topArrowPath.moveTo(dx, dy)
                topArrowPath.rLineTo(11f, 11f)
                canvas.drawPath(topArrowPath, it)
            } else {
                bottomArrowPath.reset()
                bottomArrowPath.moveTo(dx, dy)
                bottomArrowPath.rLineTo(-11f, -11f)
                bottomArrowPath.moveTo(dx, dy)
                bottomArrowPath.rLineTo(11f, -11f)
                canvas.drawPath(bottomArrowPath, it)
            }
        }
    }

    /**
     * Later calls update the size, but setupBitmap returns early once the default bitmap exists,
     * so that bitmap keeps its first size.
     */
    fun setWidthHeight(width: Int, height: Int) {
        mCoverHeight = height
        mCoverWidth = width
        setupBitmap(width, height)
    }

    /**
     * Draws three dots of radius 2 at dy-30, dy-15 and dy, all at alpha 229 (90% of 255).
     */
    private fun drawCircle(canvas: Canvas, dx: Float, dy: Float) {
        if (mCirclePaint == null) return
        val max = 255
        val alpha = (max * 0.9).toInt()
        mCirclePaint?.alpha = alpha
        canvas.drawCircle(dx, dy - 30, 2f, mCirclePaint!!)
        mCirclePaint?.alpha = alpha
        canvas.drawCircle(dx, dy - 15, 2f, mCirclePaint!!)
        mCirclePaint?.alpha = alpha
        canvas.drawCircle(dx, dy, 2f, mCirclePaint!!)
    }

    private fun setupBitmap(width: Int, height: Int){
        if (mCoverBitmap != null) {
            MLog.info(TAG, "setupBitmap: already setup")
            return
        }
        if (width > 0 && height > 0) {
            // The decode and resize run on the RxJava IO scheduler, and failures are only logged.
            // The inner null check skips the work if a task scheduled by an earlier call has
            // already finished.
            Schedulers.io().scheduleDirect{
                if (mCoverBitmap == null) {
                    try {
                        //在子线程decode bitmap
                        mCoverBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_room_loading_bg)
                        mCoverBitmap = resizeImage(mCoverBitmap!!, width, height)
                        MLog.info(TAG, "setupBitmap: bitmap setup finish")
                    } catch (throwable: Throwable) {
                        MLog.error(TAG, "setupBitmap decode or create bitmap fail ", throwable)
                    }
                }
            }
        } else {
            MLog.info(TAG, "setupBitmap: invalid width or height")
        }
    }

    /**
     * 按指定大小对原始图片进行大小缩放或放大
     * @param bitmap 原始图片
     * @param width 缩放/放大后图片的宽
     * @param height 缩放／放大后图片的高
     * @return 缩放/放大处理后的图片
     */
    private fun resizeImage(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val bmpWidth = bitmap.width
        val  bmpHeight = bitmap.height
        // The x and y scales are independent, so the aspect ratio is not kept. Example: 720x1280
        // to 1080x1920 gives 1.5 on both axes, while 1000x1000 to 1080x1920 gives 1.08 and 1.92.
        val scaleWidth = width / bmpWidth.toFloat()
        val scaleHeight = height / bmpHeight.toFloat()
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true)
    }
}
