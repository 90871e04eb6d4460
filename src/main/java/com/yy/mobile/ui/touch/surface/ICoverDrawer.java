package com.yy.mobile.ui.touch.surface;

import android.view.SurfaceHolder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What CoverDrawThread draws through: the cover drawer, the surface's holder, and the lock that
 * guards the surface's validity while a frame is drawn.
 */
public interface ICoverDrawer {
    SwipeCoverDrawer getDrawer();

    SurfaceHolder getSurfaceHolder();

    AtomicBoolean getCanvasLock();

    boolean isSurfaceValid();
}
