package com.yy.mobile.ui.touch.surface

// Hands the pending backgrounds to the drawer once the cover is hidden or reset.
class CoverStateCallback(private val callback: SurfaceCallback) : CoverDrawThread.StateCallback {

    override fun stateChange(oldState: CoverDrawThread.CoverActionState, newState: CoverDrawThread.CoverActionState) {
        // Both pending fields are passed even when null. They are not cleared, so each later HIDE
        // or RESET applies them again.
        if (newState == CoverDrawThread.CoverActionState.HIDE ||
                newState == CoverDrawThread.CoverActionState.RESET) {
            callback.surfaceView.mSwipeCoverDrawer
                    .mPrevBitmap = callback.surfaceView.mPrevBitmap
            callback.surfaceView.mSwipeCoverDrawer
                    .mNextBitmap = callback.surfaceView.mNextBitmap
        }
    }
}
