package com.yy.mobile.ui.touch.surface

import android.view.SurfaceHolder
import com.yy.mobile.util.log.MLog

/**
 * Joins the view's surface to the one shared CoverDrawThread: the thread draws on the surface only
 * between surfaceCreated and surfaceDestroyed.
 */
class SurfaceCallback(val surfaceView: SwipeSurfaceView) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        MLog.info(TAG, "surfaceCreated")
        surfaceView.mIsSurfaceValid.set(true)
        var thread = SwipeSurfaceView.mCoverDrawThread
        if (thread == null || !thread.isAlive) {
            thread = CoverDrawThread(TAG)
            thread.start()
            SwipeSurfaceView.mCoverDrawThread = thread
        }
        thread.listener = CoverStateCallback(this)
        thread.setDrawer(surfaceView)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        MLog.info(TAG, "surfaceDestroyed")
        // Taken under the canvas lock, so no frame is being drawn while the surface goes away.
        synchronized(surfaceView.canvasLock) {
            surfaceView.mIsSurfaceValid.set(false)
        }
        SwipeSurfaceView.mCoverDrawThread?.setDrawer(null)
    }

    companion object {
        private const val TAG = "SwipeCoverDraw"
    }
}
