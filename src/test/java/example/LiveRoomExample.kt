/*
 * Places a loading screen under a full-window SwipeSurfaceView in one Robolectric activity and
 * runs a room change through them: drag up, fling, drag down, reset, hide, then SnapshotEffect's
 * loading screen. Each step prints what it called and writes the frame the shadow surface kept as
 * a PNG. The draw thread's listener is wrapped so every state change is printed and the frame at
 * HIDE is caught. Without a room image the default cover shows and the snapshot is empty.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.yy.mobile.ui.activity.GlobalActivityManager
import com.yy.mobile.ui.meidabasicvideoview.compat.loading.SnapshotEffect
import com.yy.mobile.ui.touch.surface.CoverDrawThread
import com.yy.mobile.ui.touch.surface.CoverPosInfo
import com.yy.mobile.ui.touch.surface.SwipeCoverDrawer.Companion.DIRECTION_TO_BOTTOM
import com.yy.mobile.ui.touch.surface.SwipeCoverDrawer.Companion.DIRECTION_TO_TOP
import com.yy.mobile.ui.touch.surface.SwipeSurfaceView
import host.ShadowHostSurfaceView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File

/**
 * Runs the library as a live room would, with Robolectric as the Android host (not a test: it
 * asserts nothing). Room pictures and the snapshot come from -Dexample.image=PATH; frames and the
 * loading screen are written under target/example/.
 */
@RunWith(RobolectricTestRunner::class)
class LiveRoomExample {
    /**
     * Relative to the working directory; mkdirs creates it if missing and does nothing if it
     * exists.
     */
    private val out = File("target/example").apply { mkdirs() }
    /**
     * An empty property counts as none.
     */
    private val image: String? = System.getProperty("example.image")?.takeIf { it.isNotEmpty() }

    private lateinit var cover: SwipeSurfaceView
    private val thread get() = SwipeSurfaceView.mCoverDrawThread!!

    /**
     * Set from the state listener on whichever thread reports changes, and read by the test
     * thread.
     */
    @Volatile
    private var hideFrame: Bitmap? = null

    @Test
    fun run() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(GlobalActivityManager)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val metrics = activity.resources.displayMetrics
        val root = FrameLayout(activity)
        val loadingRoot = FrameLayout(activity)
        val loadingImage = ImageView(activity)
        loadingRoot.addView(loadingImage)
        root.addView(loadingRoot, FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels))
        cover = SwipeSurfaceView(activity)
        // Added after the loading screen, so the cover lies on top of it, both at window size.
        root.addView(cover, FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels))
        activity.setContentView(root)
        // Pumps the main looper so the views attach and surfaceCreated starts the draw thread; on
        // timeout it stops waiting and the thread getter's !! would throw.
        idleUntil { SwipeSurfaceView.mCoverDrawThread?.mDrawThreadHandler != null }
        val height = metrics.heightPixels.toFloat()
        println("surface ${metrics.widthPixels}x${metrics.heightPixels} created: draw thread ${thread.name} started")

        val callback = thread.listener
        thread.listener = object : CoverDrawThread.StateCallback {
            override fun stateChange(oldState: CoverDrawThread.CoverActionState, newState: CoverDrawThread.CoverActionState) {
                println("cover state: $oldState -> $newState")
                // Kept here because the surface is cleared after HIDE, so a frame read later would
                // be empty.
                if (newState == CoverDrawThread.CoverActionState.HIDE) hideFrame = frame()
                callback?.stateChange(oldState, newState)
            }
        }

        // BitmapFactory.decodeStream gives null for a file it cannot decode, which roomBackgrounds
        // treats as no picture.
        val room = image?.let { path -> File(path).inputStream().use { BitmapFactory.decodeStream(it) } }
        roomBackgrounds(room)

        // From 90% to 40% of the height: on a 1000 px screen, 900 to 400.
        drag(height * 0.9f, height * 0.4f, DIRECTION_TO_TOP)
        write("1-drag-up", frame())
        cover.autoSlide(3000, DIRECTION_TO_TOP)
        println("autoSlide(3000, DIRECTION_TO_TOP)")
        idleUntil { thread.currentState() == CoverDrawThread.CoverActionState.HIDE }
        write("2-fling-at-edge", hideFrame)
        roomBackgrounds(room) // the new room's neighbours

        drag(height * 0.1f, height * 0.5f, DIRECTION_TO_BOTTOM)
        write("3-drag-down", frame())
        cover.resetCover()
        println("resetCover()")
        idleUntil { thread.currentState() == CoverDrawThread.CoverActionState.HIDE }
        write("4-reset-end", hideFrame)

        cover.hideCover()
        println("hideCover(): ${thread.currentState()}")
        // A fixed wait for the draw thread instead of a drain.
        Thread.sleep(100)
        write("5-hidden", frame())

        val effect = SnapshotEffect()
        // Without an image the snapshot is "", which gives the default background.
        effect.startLoading(loadingRoot, loadingImage, image ?: "", null)
        println("startLoading(snapshot = ${image ?: "\"\""}): image view ${visibility(loadingImage)}")
        if (image != null) idleUntil { loadingImage.drawable != null }
        // Draws the laid-out loading root into a bitmap of its own size to capture the screen.
        write("6-loading", Bitmap.createBitmap(loadingRoot.width, loadingRoot.height, Bitmap.Config.ARGB_8888)
                .also { loadingRoot.draw(Canvas(it)) })
        effect.stopLoading(loadingRoot, loadingImage, image)
        println("stopLoading(): image view ${visibility(loadingImage)}, root background ${loadingRoot.background}")
    }

    private fun roomBackgrounds(room: Bitmap?) {
        if (room == null) {
            println("no -Dexample.image: the default cover shows")
            return
        }
        cover.prevBackground(room)
        cover.nextBackground(room)
        println("prevBackground, nextBackground: ${room.width}x${room.height} from $image")
    }

    /** A finger moving at 60 touch events a second. */
    private fun drag(from: Float, to: Float, direction: Int) {
        val steps = 30
        // 0..steps is 31 moves, each (to - from) / 30 apart: from 900 to 400 that is about 16.7 px
        // per move.
        for (i in 0..steps) {
            cover.scrollSlide(CoverPosInfo(from + (to - from) * i / steps, direction))
            Thread.sleep(16)
        }
        println("scrollSlide: ${steps + 1} moves from y=$from to y=$to, direction $direction")
    }

    private fun frame() = Shadow.extract<ShadowHostSurfaceView>(cover).frame

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // The looper is pumped at least once even if the condition already holds; after 10 s it
        // stops waiting without failing.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (!condition() && System.currentTimeMillis() < deadline)
    }

    /**
     * INVISIBLE is also printed as GONE.
     */
    private fun visibility(view: View) = if (view.visibility == View.VISIBLE) "VISIBLE" else "GONE"

    private fun write(name: String, bitmap: Bitmap?) {
        val file = File(out, "$name.png")
        // A null bitmap leaves an empty file, since the stream is opened before compress is
        // skipped.
        file.outputStream().use { bitmap?.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  wrote $file")
    }
}
