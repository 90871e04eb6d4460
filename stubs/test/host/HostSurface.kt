// Stand-in for the Android host's surface, for the tests and the example (Robolectric has none
// that draws). Registered for every run in robolectric.properties, with native graphics:
// - ShadowHostSurfaceView: the holder's lockCanvas() gives a Canvas on a Bitmap of the view's
//   size, unlockCanvasAndPost() keeps it as the latest frame, and the surface is created when the
//   view is attached to a window and destroyed when it is detached.
// - ShadowHostValueAnimator: keeps repeatCount INFINITE, as Android does (Robolectric makes it 1).
package host

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowValueAnimator
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(SurfaceView::class)
class ShadowHostSurfaceView : ShadowSurfaceView() {
    val surfaceHolder = HostSurfaceHolder()

    /** The latest frame posted to the surface. */
    val frame: Bitmap? get() = surfaceHolder.frame

    @Implementation
    public override fun getHolder(): SurfaceHolder = surfaceHolder

    @Implementation
    public override fun onAttachedToWindow() {
        surfaceHolder.callbacks.forEach { it.surfaceCreated(surfaceHolder) }
    }

    @Implementation
    protected fun onDetachedFromWindow() {
        surfaceHolder.callbacks.forEach { it.surfaceDestroyed(surfaceHolder) }
    }

    inner class HostSurfaceHolder : FakeSurfaceHolder() {
        @Volatile
        var frame: Bitmap? = null
        private var drawing: Bitmap? = null

        override fun lockCanvas(): Canvas? {
            if (realView.width <= 0 || realView.height <= 0) return null
            return Canvas(Bitmap.createBitmap(realView.width, realView.height, Bitmap.Config.ARGB_8888).also { drawing = it })
        }

        override fun unlockCanvasAndPost(canvas: Canvas) {
            frame = drawing
        }
    }
}

@Implements(ValueAnimator::class)
class ShadowHostValueAnimator : ShadowValueAnimator() {
    @RealObject
    private lateinit var animator: ValueAnimator

    @Implementation
    override fun setRepeatCount(count: Int) {
        reflector(AnimatorReflector::class.java, animator).setRepeatCount(count)
    }

    @ForType(ValueAnimator::class)
    interface AnimatorReflector {
        @Direct
        fun setRepeatCount(count: Int)
    }
}
