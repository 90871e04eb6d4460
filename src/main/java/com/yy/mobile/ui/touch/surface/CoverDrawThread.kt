/*
 * Runs a low-priority HandlerThread that draws a swipeable cover onto a surface supplied by an
 * ICoverDrawer. Main-thread calls queue messages on the thread's Handler, and handleMessage locks
 * the canvas under the drawer's canvasLock, clears it, then draws, positions or hides the cover
 * while moving mActionState between HIDE, SCROLL, FLING and RESET. A repeating ValueAnimator,
 * started when scrolling or flinging begins and cancelled on hide or surface destroy, calls
 * doFrame each tick. doFrame either queues the latest finger position again or moves the cover one
 * step toward an edge, and reaching an edge ends in hideCover. The Handler exists only once the
 * looper is prepared, so the thread must be started before any call has effect.
 */
package com.yy.mobile.ui.touch.surface

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Process
import android.support.annotation.MainThread
import android.view.animation.LinearInterpolator

import com.yy.mobile.util.exception.ExceptionUtil
import com.yy.mobile.util.log.MLog

import java.util.concurrent.atomic.AtomicReference

import kotlin.math.abs

/**
 * Every draw and every state change made by a message runs on this thread's looper.
 */
class CoverDrawThread(name: String) : HandlerThread(name, Process.THREAD_PRIORITY_LOWEST) {

    companion object {
        private const val TAG = "CoverDrawThread"

        /**
         * Message codes for the draw Handler; MSG_SURFACE_DESTROY is checked before the surface
         * test, so the animator is cancelled even when the surface is already gone.
         */
        private const val MSG_SCROLL_COVER = 3
        private const val MSG_UPDATE_SWIPE_POS = 4
        private const val MSG_AUTO_SLIDE = 5
        private const val MSG_HIDE_COVER = 6
        private const val MSG_RESET_COVER = 7
        private const val MSG_SURFACE_DESTROY = 8

        /**
         * modifyVelocity divides the remaining distance by this to get the slowest fling speed,
         * and getResetVelocity uses it as the base duration.
         */
        private const val MAX_AUTO_SLIDE_MILLIS = 100//最大滑动时间
    }

    /**
     * Written by setDrawer on the caller's thread and read on the draw thread. It supplies surface
     * validity, canvasLock, surfaceHolder and the SwipeCoverDrawer.
     */
    @Volatile
    @JvmField
    internal var mICoverDrawer: ICoverDrawer? = null

    //启动滑动和跟随手指滑动, 互斥
    enum class CoverActionState {
        /**
         * SCROLL is entered on MSG_SCROLL_COVER and only from HIDE. FLING is entered on
         * MSG_AUTO_SLIDE and RESET on MSG_RESET_COVER. HIDE is reached through hideCover,
         * setDrawer(null) or MSG_SURFACE_DESTROY.
         */
        SCROLL,//跟随手指滑动
        FLING,//滑动
        RESET,//重置位置
        HIDE,//隐藏
    }

    /**
     * Called from setCoverState, on whichever thread changes the state, only when the old and new
     * values differ.
     */
    var listener: StateCallback? = null

    interface StateCallback {
        fun stateChange(oldState: CoverActionState, newState: CoverActionState)
    }

    /**
     * Set when a cover at the edge queues a delayed hideCover, so later frames at the same edge do
     * not queue another. hideCover clears it.
     */
    @Volatile
    @JvmField
    internal var delayHide = false
    /**
     * Latest finger position during SCROLL. scrollSlide writes it, autoSlide and resetCover clear
     * it, and doFrame reads it on each tick.
     */
    private var mCurScrollPosInfo: CoverPosInfo? = null
    internal val mActionState = AtomicReference<CoverActionState>(CoverActionState.HIDE)//是否正在滑动封面
    /**
     * Assigned only in onLooperPrepared. Until then every public call that checks it does nothing.
     */
    internal var mDrawThreadHandler: Handler? = null
    /**
     * Started only from handleMessage, so its update callbacks run on the draw thread and never
     * race handleMessage.
     */
    internal var mUpdateAnimator: ValueAnimator? = null

    init {
        setCoverState(CoverActionState.HIDE)
        initUpdateAnimator()
    }

    fun currentState(): CoverActionState {
        return mActionState.get()
    }

    private var animFrameCount = 0
    private fun initUpdateAnimator() {
        mUpdateAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // Duration only sets one cycle's length. With INFINITE repeat it keeps ticking until
            // cancelled, and each tick is one doFrame step.
            duration = 1000
            addUpdateListener {
                animFrameCount++
                if (surfaceValid()) {
                    doFrame()
                }
            }
            addListener(object: Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    MLog.info(TAG, "onAnimationEnd: ")
                }

                override fun onAnimationCancel(animation: Animator?) {
                    MLog.info(TAG, "onAnimationCancel: ")
                }

                override fun onAnimationStart(animation: Animator?) {
                    MLog.info(TAG, "onAnimationStart: ")
                }
            })
        }
    }

    /**
     * Passing null while the handler exists moves to HIDE and queues MSG_SURFACE_DESTROY so the
     * draw thread stops the animator.
     */
    fun setDrawer(coverDrawer: ICoverDrawer?) {
        mICoverDrawer = coverDrawer
        if(coverDrawer == null && mDrawThreadHandler != null) {
            setCoverState(CoverActionState.HIDE)
            val msg = Message.obtain()
            msg.what = MSG_SURFACE_DESTROY
            mDrawThreadHandler?.sendMessage(msg)
        }
    }

    internal fun setCoverState(state: CoverActionState) {
        // The listener is told first and the new value is stored afterwards. Setting the same
        // state again stores it without a callback.
        if(mActionState.get() != state) {
            MLog.info(TAG, "setCoverState: ${mActionState.get()} to $state")
            listener?.stateChange(mActionState.get(), state)
        }
        mActionState.getAndSet(state)
    }

    /**
     * An explicit drawer lets callers test the snapshot they will use. A null drawer counts as
     * invalid.
     */
    internal fun surfaceValid(drawer: ICoverDrawer? = null): Boolean {
        return (drawer ?: mICoverDrawer)?.isSurfaceValid ?: false
    }

    /**
     * In SCROLL it queues the stored finger position again. In FLING and RESET it computes the
     * next position from the drawer's current one. In HIDE it does nothing.
     */
    private fun doFrame() {

        MLog.debug(TAG, "doFrame: mCurScrollPosInfo:$mCurScrollPosInfo, state:${mActionState.get()}")
        if(CoverActionState.SCROLL == mActionState.get()) {
            updateSwipePos(mCurScrollPosInfo)
        } else if(CoverActionState.FLING == mActionState.get() || CoverActionState.RESET == mActionState.get()) {
            val iCoverDrawer = mICoverDrawer
            if(!surfaceValid(iCoverDrawer)) {
                MLog.debug(TAG, "doFrame: null mICoverDrawer")
                return
            }
            val drawer = iCoverDrawer!!.drawer
            var velocityAbs = Math.abs(autoSlideVelocity)
            // autoSlideVelocity counts as distance per millisecond and 16 as one frame's
            // milliseconds. A velocity of 2 gives a 32 px step, and a velocity of 0 is raised to a
            // 1 px step so the cover still moves.
            var velocityPerFps = velocityAbs * 16
            velocityPerFps = if (velocityPerFps > 0) velocityPerFps else 1F

            val coverHeight = drawer.coverHeight
            val pos = drawer.currentPos
            // With no drawn position, start from coverHeight for DIRECTION_TO_TOP, else from 0.
            val positionY = pos?.positionY ?: if(SwipeCoverDrawer.DIRECTION_TO_TOP == autoSlideDirection) coverHeight.toFloat() else 0F

            MLog.debug(TAG, "doFrame: coverPos:$pos, direction:${autoSlideDirection}, velocityPerFps:${velocityPerFps}")
            val newPos = CoverPosInfo(positionY, autoSlideDirection)
            if (SwipeCoverDrawer.DIRECTION_TO_TOP == newPos.direction) {//左滑动
                // For DIRECTION_TO_TOP a reset moves toward coverHeight and hides on passing it.
                // For example, height 300, position 290 and a 32 px step give 322, clamped to 300,
                // then hideCover. A fling moves toward 0 and is clamped there, and the dy check in
                // MSG_UPDATE_SWIPE_POS then schedules the hide.
                if(isReset) {
                    newPos.positionY += velocityPerFps
                    if (newPos.positionY > coverHeight) {
                        newPos.positionY = coverHeight.toFloat()
                        hideCover()
                    }
                }else {
                    newPos.positionY -= velocityPerFps
                    if (newPos.positionY < 0) {
                        newPos.positionY = 0f
                    }
                }
            } else {//右滑动
                // Mirror of the branch above: a reset moves toward 0 and hides there, and a fling
                // moves toward coverHeight and is clamped.
                if(isReset) {
                    newPos.positionY -= velocityPerFps
                    if (newPos.positionY < 0) {
                        newPos.positionY = 0f
                        hideCover()
                    }
                }else {
                    newPos.positionY += velocityPerFps
                    if (newPos.positionY > coverHeight) {
                        newPos.positionY = coverHeight.toFloat()
                    }
                }
            }

            updateSwipePos(newPos)
        }
    }


    /**
     * Null positions are ignored and nothing is queued once hidden. Otherwise the position is
     * drawn later by MSG_UPDATE_SWIPE_POS on the draw thread.
     */
    private fun updateSwipePos(posInfo: CoverPosInfo?) {
        if (posInfo == null) return
        if(CoverActionState.HIDE == mActionState.get()) {
            MLog.info(TAG, "updateSwipePos: do nothing on hide state")
            return
        }
        if (mDrawThreadHandler != null) {
            val msg = Message.obtain()
            msg.what = MSG_UPDATE_SWIPE_POS
            msg.obj = posInfo
            mDrawThreadHandler?.sendMessage(msg)
        }
    }

    @MainThread
    fun scrollSlide(posInfo: CoverPosInfo) {
        MLog.info(TAG, "scrollSlide -> handler = $mDrawThreadHandler, pos = $posInfo")
        if (mDrawThreadHandler != null) {
            // Scrolling can only begin from HIDE, and its first position replaces the last
            // gesture's. While scrolling only the latest position is stored, and doFrame draws it
            // on the next tick. FLING and RESET ignore finger moves.
            if(CoverActionState.SCROLL == mActionState.get()) {
                mCurScrollPosInfo = posInfo
            }else if(CoverActionState.HIDE == mActionState.get()){
                MLog.info(TAG, "scrollSlide: begin scroll")
                mCurScrollPosInfo = posInfo
                val msg = Message.obtain()
                msg.what = MSG_SCROLL_COVER
                msg.obj = posInfo
                mDrawThreadHandler?.sendMessage(msg)
            }else {
                // In FLING or RESET the finger position is logged and dropped.
                MLog.error(TAG, "scrollSlide: error state:%s", mActionState.get())
            }
        }
    }

    /**
     * The state becomes HIDE at once on the calling thread, so doFrame and updateSwipePos stop
     * queueing positions before MSG_HIDE_COVER is drawn. delayHide is cleared even when the cover
     * is already hidden.
     */
    @MainThread
    fun hideCover() {
        delayHide = false
        if(CoverActionState.HIDE == mActionState.get()) return
        if (mDrawThreadHandler != null) {
            setCoverState(CoverActionState.HIDE)
            val msg = Message.obtain()
            msg.what = MSG_HIDE_COVER
            mDrawThreadHandler?.sendMessage(msg)
        }
    }

    /**
     * The state becomes FLING only when the handler runs. velocity and direction travel in arg1
     * and arg2.
     */
    @MainThread
    fun autoSlide(velocity:Int, direction:Int) {
        if (mDrawThreadHandler != null) {
            mCurScrollPosInfo = null
            val msg = Message.obtain()
            msg.what = MSG_AUTO_SLIDE
            msg.arg1 = velocity
            msg.arg2 = direction
            mDrawThreadHandler?.sendMessage(msg)
        }
    }

    /**
     * Does nothing when the cover is hidden. Clearing the finger position keeps a stale scroll
     * point from being reused.
     */
    @MainThread
    fun resetCover() {
        if(CoverActionState.HIDE == mActionState.get()) return
        if (mDrawThreadHandler != null) {
            mCurScrollPosInfo = null
            val msg = Message.obtain()
            msg.what = MSG_RESET_COVER
            mDrawThreadHandler?.sendMessage(msg)
        }
    }

    /**
     * Written by autoSlideDraw and read by doFrame, both on the draw thread.
     */
    private var autoSlideDirection = 0
    private var autoSlideVelocity = 0F
    private var isReset = false
    //autoSlide
    internal fun autoSlideDraw(reset: Boolean, drawer: SwipeCoverDrawer?, velocity: Int, direction: Int) {
        autoSlideDirection = direction
        isReset = reset
        if(isReset) {
            autoSlideVelocity = getResetVelocity(drawer, direction)
        } else {
            autoSlideVelocity = modifyVelocity(drawer, velocity, direction).toFloat()
        }
        MLog.debug(TAG, "autoSlideDraw: reset:%b, velocity:%d, modifiedVelocity:%f, direction:%d", reset, velocity, autoSlideVelocity, direction)
    }

    /**
     * Reset moves back to the edge the cover came from. Without a position one third of the height
     * is assumed. Duration runs from 100 to 200 ms: height 300, pos 240, DIRECTION_TO_TOP gives
     * distance 60, ratio 0.2, 120 ms, 0.5 px/ms.
     */
    private fun getResetVelocity(drawer: SwipeCoverDrawer?, direction: Int) : Float {
        if(drawer == null) {
            MLog.info(TAG, "getResetVelocity: null drawer")
            // A zero velocity leads doFrame to a 1 px step per frame.
            return 0F
        }

        val pos = drawer.currentPos
        var slideDistance = 0F
        if(SwipeCoverDrawer.DIRECTION_TO_TOP == direction) {//向左
            slideDistance = if(pos != null) (drawer.coverHeight - pos.positionY) else drawer.coverHeight/3F
        }else { //向右
            slideDistance = if(pos != null) pos.positionY else drawer.coverHeight/3F
        }
        val disRatio = slideDistance / drawer.coverHeight
        val duration =  (disRatio + 1)*MAX_AUTO_SLIDE_MILLIS
        // duration is at least 100, so the division never divides by zero. toInt drops the
        // fraction, for example 133.3 becomes 133.
        return slideDistance / duration.toInt()
    }

    /**
     * The fling is at least as fast as covering the remaining distance in 100 ms. For example,
     * height 300, position 240, DIRECTION_TO_TOP and velocity 1500 give a distance of 240, a
     * minimum of 2.4 and a finger speed of 1.5, so the result is 2.
     */
    private fun modifyVelocity(drawer: SwipeCoverDrawer?, velocity: Int, direction: Int) : Int {
        if(drawer == null) {
            MLog.info(TAG, "modifyVelocity: null drawer")
            return 0
        }

        val pos = drawer.currentPos
        var slideDistance = 0F
        if(SwipeCoverDrawer.DIRECTION_TO_TOP == direction) {//向左
            slideDistance = if(pos != null) pos.positionY else drawer.coverHeight.toFloat()
        }else {
            slideDistance = if(pos != null) (drawer.coverHeight - pos.positionY)  else drawer.coverHeight.toFloat()
        }

        val minVelocity = slideDistance / MAX_AUTO_SLIDE_MILLIS
        val fingerVelocity = abs(velocity) / 1000F
        // toInt truncates, so values below 1 become 0, which doFrame raises to a 1 px step.
        return Math.max(minVelocity, fingerVelocity).toInt()
    }

    override fun onLooperPrepared() {
        super.onLooperPrepared()
        // The Handler needs this thread's looper, which exists only from here on.
        initHandler()
    }

    private fun initHandler() {
        MLog.info(TAG, "initHandler: ")
        mDrawThreadHandler = object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                MLog.debug(TAG, "handleMessage: what:${msg.what}")
                // The checks below still run and usually return at once because the surface is
                // invalid.
                if(msg.what == MSG_SURFACE_DESTROY) {
                    MLog.info(TAG, "handleMessage: cancel mUpdateAnimator")
                    setCoverState(CoverActionState.HIDE)
                    mUpdateAnimator!!.cancel()
                }
                val iCoverDrawer = mICoverDrawer
                if(!surfaceValid(iCoverDrawer)) return

                var canvas: Canvas? = null
                // The validity check is repeated inside the lock because the surface can become
                // invalid between the first check and taking the lock.
                synchronized(iCoverDrawer!!.canvasLock) {

                    if(!surfaceValid(iCoverDrawer)) return

                    try {
                        canvas = iCoverDrawer.surfaceHolder.lockCanvas()
                        val drawer: SwipeCoverDrawer = iCoverDrawer.drawer
                        if(canvas != null) {
                            // Each message redraws from a fully transparent canvas, so only the
                            // cover's latest position remains.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            when(msg.what) {
                                MSG_SCROLL_COVER -> {
                                    setCoverState(CoverActionState.SCROLL)
                                    // The animator is started only if not already running, so
                                    // repeated scroll starts do not restart its cycle.
                                    if(!mUpdateAnimator!!.isStarted) {
                                        MLog.info(TAG, "handleMessage1: start anim")
                                        mUpdateAnimator!!.start()
                                    }
                                    drawer.drawCover(canvas, msg.obj as CoverPosInfo)
                                }
                                MSG_UPDATE_SWIPE_POS -> {
                                    // A position queued just after hideCover leaves the cover cleared.
                                    if(CoverActionState.HIDE == mActionState.get()) return
                                    val posInfo = msg.obj as CoverPosInfo
                                    // The edge is reached when dy is 0: positionY 0 for
                                    // DIRECTION_TO_TOP, positionY equal to coverHeight otherwise.
                                    val dy = if(SwipeCoverDrawer.DIRECTION_TO_TOP == posInfo.direction) posInfo.positionY else  -drawer.coverHeight + posInfo.positionY
                                    if(dy == 0F) {
                                        drawer.drawCover(canvas, posInfo)//抬手后先draw到边界
                                        // The 20 ms delay lets the edge frame show before the
                                        // cover is hidden.
                                        if(!delayHide) {
                                            delayHide = true
                                            mDrawThreadHandler?.postDelayed({hideCover()}, 20)
                                        }
                                    } else {
                                        drawer.drawCover(canvas, posInfo)
                                    }
                                }
                                MSG_AUTO_SLIDE -> {
                                    // A fling can begin without a prior scroll. In that case the
                                    // animator is not yet running and is started here.
                                    if(CoverActionState.HIDE == mActionState.get()) {
                                        MLog.info(TAG, "MSG_AUTO_SLIDE no scroll")
                                        if(!mUpdateAnimator!!.isStarted) {
                                            MLog.info(TAG, "handleMessage2: start anim")
                                            mUpdateAnimator!!.start()
                                        }

                                    }
                                    setCoverState(CoverActionState.FLING)

                                    //需要从当前位置开始滑动
                                    var pos  = drawer.currentPos
                                    if(pos == null) {
                                        val positionY = if(msg.arg2 == SwipeCoverDrawer.DIRECTION_TO_TOP) drawer.coverHeight else 0
                                        pos = CoverPosInfo(positionY.toFloat(), msg.arg2)
                                    }
                                    drawer.drawCover(canvas, pos)
                                    // The fling speed is computed after the first draw, from the
                                    // position the drawer now reports.
                                    autoSlideDraw(false, drawer, msg.arg1, msg.arg2)
                                }
                                MSG_HIDE_COVER -> {
                                    setCoverState(CoverActionState.HIDE)
                                    // The state is set again here because MSG_HIDE_COVER may be
                                    // reached without hideCover having set it.
                                    drawer.hideCover(canvas)
                                    mUpdateAnimator!!.cancel()
                                }
                                MSG_RESET_COVER -> {
                                    setCoverState(CoverActionState.RESET)
                                    val pos = drawer.currentPos
                                    drawer.drawCover(canvas, pos)
                                    // With no current position, the velocity, direction and reset
                                    // flag keep their previous values.
                                    if(pos != null) autoSlideDraw(true, drawer, 0, pos.direction)
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        // Any exception during drawing is logged or rethrown by ExceptionUtil, and
                        // the finally block below still runs.
                        ExceptionUtil.throwOrWriteLog(TAG, "handleMessage:%d, exception:%s", msg.what, ex)
                    } finally {
                        // The canvas is posted whenever it was locked, including after the early
                        // return for a hidden cover.
                        try {
                            if (canvas != null) {
                                iCoverDrawer.surfaceHolder.unlockCanvasAndPost(canvas)
                            }
                        } catch (ex: Exception) {
                            MLog.error(TAG, "unlockCanvasAndPost failed", ex)
                        }
                    }
                }
            }
        }
    }
}
