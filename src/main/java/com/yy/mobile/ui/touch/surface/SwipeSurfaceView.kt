/*
 * Hosts a translucent surface placed on top for a swipe cover and forwards hide, reset and slide
 * commands to a CoverDrawThread held in the companion object, so every instance shares one thread.
 * Background bitmaps go straight to the SwipeCoverDrawer only while that thread reports HIDE or
 * RESET. Otherwise they wait in mPrevBitmap and mNextBitmap until CoverStateCallback copies them
 * over on one of those states. The drawer, holder and validity flag are exposed through the
 * ICoverDrawer overrides.
 */
package com.yy.mobile.ui.touch.surface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.yy.mobile.util.log.MLog
import java.util.concurrent.atomic.AtomicBoolean

class SwipeSurfaceView : SurfaceView, ICoverDrawer {
    fun hideCover() {
        MLog.info(TAG, "hideCover")
        SwipeSurfaceView.mCoverDrawThread?.hideCover()
    }

    fun resetCover() {
        MLog.info(TAG, "resetCover:")
        SwipeSurfaceView.mCoverDrawThread?.resetCover()
    }

    fun scrollSlide(posInfo: CoverPosInfo?) {
        // With no thread the call is skipped, but with a thread a null posInfo throws here.
        SwipeSurfaceView.mCoverDrawThread?.scrollSlide(posInfo!!)
    }

    fun autoSlide(velocity: Int, direction: Int) {
        MLog.info(TAG, "autoSlide: velocity:%d, direction:%d",
                velocity, direction)
        SwipeSurfaceView.mCoverDrawThread?.autoSlide(velocity, direction)
    }

    private lateinit var mSurfaceHolder: SurfaceHolder
    internal lateinit var mSwipeCoverDrawer: SwipeCoverDrawer
    /**
     * Returned both as surface validity and as the canvas lock, so one flag serves both roles.
     */
    internal val mIsSurfaceValid = AtomicBoolean(false)
    internal var mPrevBitmap: Bitmap? = null
    internal var mNextBitmap: Bitmap? = null

    override fun getDrawer(): SwipeCoverDrawer {
        return mSwipeCoverDrawer
    }

    override fun getSurfaceHolder(): SurfaceHolder {
        return mSurfaceHolder
    }

    override fun getCanvasLock(): AtomicBoolean {
        return mIsSurfaceValid
    }

    override fun isSurfaceValid(): Boolean {
        return mIsSurfaceValid.get()
    }

    // While the cover is not hidden or reset, keep the bitmap pending until the state changes.
    fun prevBackground(bitmap: Bitmap?) {
        // A missing thread gives a null state, which matches neither value, so the bitmap stays
        // pending.
        if (mCoverDrawThread?.currentState() != CoverDrawThread.CoverActionState.HIDE &&
                mCoverDrawThread?.currentState() != CoverDrawThread.CoverActionState.RESET) {
            mPrevBitmap = bitmap
        } else {
            mSwipeCoverDrawer.mPrevBitmap = bitmap
        }
    }

    /**
     * Same rule as prevBackground, applied to the next bitmap.
     */
    fun nextBackground(bitmap: Bitmap?) {
        if (mCoverDrawThread?.currentState() != CoverDrawThread.CoverActionState.HIDE &&
                mCoverDrawThread?.currentState() != CoverDrawThread.CoverActionState.RESET) {
            mNextBitmap = bitmap
        } else {
            mSwipeCoverDrawer.mNextBitmap = bitmap
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        // Created first so the lateinit drawer is set before any size change or background call
        // reaches it.
        mSwipeCoverDrawer = SwipeCoverDrawer(context)
        setZOrderOnTop(true)
        mSurfaceHolder = holder
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT)
        mSurfaceHolder.addCallback(SurfaceCallback(this))
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A 0x0 size is ignored, so the drawer keeps its last positive dimensions.
        if (w > 0 && h > 0) {
            mSwipeCoverDrawer.setWidthHeight(w, h)
        }
    }

    companion object {
        private val TAG = "SwipeSurfaceView"

        /**
         * Shared by all instances. While it is null, the cover commands above do nothing.
         */
        internal var mCoverDrawThread: CoverDrawThread? = null
    }
}
