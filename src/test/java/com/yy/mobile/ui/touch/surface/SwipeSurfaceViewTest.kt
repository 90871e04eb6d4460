/*
 * Drives SwipeSurfaceView under Robolectric, where ShadowHostSurfaceView keeps the last frame
 * posted. setUp attaches the view so surfaceCreated starts or reuses the static CoverDrawThread,
 * waits for its handler, then wraps the thread's listener so each state change is recorded with
 * the frame of that moment and still forwarded. Drawing happens on the draw thread, so tests poll
 * with await or flush with drain before checking states and pixels. tearDown detaches the view so
 * the surface is destroyed before the next test reuses the thread.
 */
package com.yy.mobile.ui.touch.surface

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import com.yy.mobile.ui.activity.GlobalActivityManager
import com.yy.mobile.ui.touch.surface.CoverDrawThread.CoverActionState
import com.yy.mobile.ui.touch.surface.SwipeCoverDrawer.Companion.DIRECTION_TO_BOTTOM
import com.yy.mobile.ui.touch.surface.SwipeCoverDrawer.Companion.DIRECTION_TO_TOP
import host.ShadowHostSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays the host app: an Activity with a SwipeSurfaceView of the window's size, driven as a live room's touch handler drives it. */
@RunWith(RobolectricTestRunner::class)
class SwipeSurfaceViewTest {
    private lateinit var activity: Activity
    private lateinit var root: FrameLayout
    private lateinit var view: SwipeSurfaceView
    private val width get() = activity.resources.displayMetrics.widthPixels
    private val height get() = activity.resources.displayMetrics.heightPixels
    /**
     * The draw thread is a static shared by every SwipeSurfaceView, so it outlives a single test;
     * !! fails if no surface has been created yet.
     */
    private val thread get() = SwipeSurfaceView.mCoverDrawThread!!
    /**
     * The latest frame the shadow's holder kept on unlockCanvasAndPost, or null before the first
     * post.
     */
    private val frame get() = Shadow.extract<ShadowHostSurfaceView>(view).frame

    /** Each state change, with the latest frame at that moment. */
    private val changes = CopyOnWriteArrayList<Pair<CoverActionState, Bitmap?>>()
    private var callback: CoverDrawThread.StateCallback? = null

    private val red = roomBitmap(Color.RED)
    private val blue = roomBitmap(Color.BLUE)

    @Before
    fun setUp() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(GlobalActivityManager)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(activity)
        view = SwipeSurfaceView(activity)
        root.addView(view, FrameLayout.LayoutParams(width, height))
        activity.setContentView(root)
        // Attaching the view during this idle makes ShadowHostSurfaceView call surfaceCreated,
        // which starts or reuses the draw thread.
        shadowOf(Looper.getMainLooper()).idle()
        await { SwipeSurfaceView.mCoverDrawThread?.mDrawThreadHandler != null }
        callback = thread.listener
        // surfaceCreated sets thread.listener on every new surface, so this wrapper lasts only
        // until the next one.
        thread.listener = object : CoverDrawThread.StateCallback {
            override fun stateChange(oldState: CoverActionState, newState: CoverActionState) {
                changes += newState to frame
                callback?.stateChange(oldState, newState)
            }
        }
    }

    @After
    fun tearDown() {
        // Detaching makes the shadow call surfaceDestroyed, which clears the thread's drawer;
        // drain then waits for the thread before the next test.
        root.removeView(view)
        shadowOf(Looper.getMainLooper()).idle()
        drain()
    }

    private fun roomBitmap(color: Int) = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun await(condition: () -> Boolean) {
        // Polls every 5 ms for up to 5 s and fails with "timed out"; the condition runs on the
        // test thread.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(5)
        }
    }

    /** Waits until the draw thread has handled every message sent so far. */
    private fun drain() {
        val done = CountDownLatch(1)
        // A Handler runs messages due now in the order they were posted, so when this one runs the
        // earlier ones are done; messages posted with a delay are not waited for.
        thread.mDrawThreadHandler!!.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    private fun pixel(bitmap: Bitmap?, y: Int) = bitmap!!.getPixel(10, y)

    /**
     * Each frame starts as a new transparent bitmap, so any pixel with alpha above 0 was drawn in
     * that frame.
     */
    private fun covered(bitmap: Bitmap?, y: Int) = Color.alpha(pixel(bitmap, y)) != 0

    /** Moves the finger until the cover shows there: the default cover draws once it is decoded. */
    private fun dragTo(positionY: Float) {
        // Resends the same move until the thread is in SCROLL and the frame is painted two rows
        // above the bottom edge.
        await {
            view.scrollSlide(CoverPosInfo(positionY, DIRECTION_TO_TOP))
            thread.currentState() == CoverActionState.SCROLL && frame != null && covered(frame, height - 2)
        }
    }

    private fun statesSeen() = changes.map { it.first }

    /**
     * The frame recorded at the first change to that state; throws NoSuchElementException if that
     * state was never reached.
     */
    private fun frameAt(state: CoverActionState) = changes.first { it.first == state }.second

    @Test
    fun surfaceLifecycle() {
        assertTrue(thread.isAlive)
        assertSame(view, thread.mICoverDrawer)
        assertTrue(callback is CoverStateCallback)
        assertTrue(view.isSurfaceValid)
        dragTo(300f)

        root.removeView(view)
        shadowOf(Looper.getMainLooper()).idle()
        drain()

        assertFalse(view.isSurfaceValid)
        assertNull(thread.mICoverDrawer)
        assertEquals(CoverActionState.HIDE, thread.currentState())
        val last = frame
        view.scrollSlide(CoverPosInfo(200f, DIRECTION_TO_TOP))
        drain()
        assertSame(last, frame)
        assertEquals(CoverActionState.HIDE, thread.currentState())
    }

    @Test
    fun sizeChangeDecodesTheDefaultCover() {
        val drawer = view.mSwipeCoverDrawer
        assertEquals(height, drawer.coverHeight)
        val field = SwipeCoverDrawer::class.java.getDeclaredField("mCoverBitmap").apply { isAccessible = true }
        // The decode is stored unscaled first, then replaced by the scaled cover.
        await { (field.get(drawer) as Bitmap?)?.width == width }
        assertEquals(height, (field.get(drawer) as Bitmap).height)

        dragTo(300f)

        // With no room pictures, the cover below the finger is the default background colour, the
        // same one SnapshotEffectTest checks.
        assertEquals(Color.rgb(0x1c, 0x1f, 0x2b), pixel(frame, height - 10))
        assertFalse(covered(frame, 290))
    }

    @Test
    fun dragDrawsTheNeighbouringRoomAtTheFinger() {
        view.prevBackground(red)
        view.nextBackground(blue)

        dragTo(300f)
        // Dragging toward the top, the previous room shows from the finger down: red at 310,
        // nothing at 290.
        assertEquals(Color.RED, pixel(frame, 310))
        assertFalse(covered(frame, 290))
        assertNotEquals(Color.RED, frame!!.getPixel(width / 2, 330)) // the hint's dots
        val held = SystemClock.uptimeMillis()
        await { SystemClock.uptimeMillis() > held + 2_500 } // the frame ticker goes on

        view.scrollSlide(CoverPosInfo(200f, DIRECTION_TO_TOP))
        await { pixel(frame, 210) == Color.RED }
        assertFalse(covered(frame, 190))

        // Turning to DIRECTION_TO_BOTTOM at 250 shows the next room above the finger instead, and
        // the state stays SCROLL.
        view.scrollSlide(CoverPosInfo(250f, DIRECTION_TO_BOTTOM))
        await { pixel(frame, 240) == Color.BLUE }
        assertFalse(covered(frame, 260))
        assertEquals(CoverActionState.SCROLL, thread.currentState())
    }

    @Test
    fun flingCoversTheViewThenHides() {
        view.prevBackground(red)
        dragTo(300f)
        view.autoSlide(3000, DIRECTION_TO_TOP)
        await { CoverActionState.HIDE in statesSeen() }

        view.autoSlide(3000, DIRECTION_TO_TOP)
        await { statesSeen().count { it == CoverActionState.HIDE } == 2 }
        drain()

        // The second fling, started from HIDE with no drag, adds only FLING and HIDE, with no
        // SCROLL or RESET.
        assertEquals(listOf(CoverActionState.SCROLL, CoverActionState.FLING, CoverActionState.HIDE,
                CoverActionState.FLING, CoverActionState.HIDE), statesSeen())
        for ((state, edge) in changes) {
            // At each HIDE the recorded frame reaches both the top and bottom rows, so the fling
            // ended with the view fully covered.
            if (state == CoverActionState.HIDE) assertTrue(covered(edge, 1) && covered(edge, height - 1))
        }
        assertFalse(covered(frame, height - 1))
    }

    @Test
    fun resetSlidesTheCoverBackThenHides() {
        dragTo(300f)
        view.resetCover()
        await { CoverActionState.HIDE in statesSeen() }
        drain()

        assertEquals(listOf(CoverActionState.SCROLL, CoverActionState.RESET, CoverActionState.HIDE), statesSeen())
        // The point halfway between the finger at 300 and the bottom edge is clear at HIDE, so the
        // cover slid back toward the bottom.
        assertFalse(covered(frameAt(CoverActionState.HIDE), (300 + height) / 2))
        assertFalse(covered(frame, height - 1))

        // A reset from HIDE records nothing: the count stays at the three changes above.
        view.resetCover()
        drain()
        assertEquals(3, changes.size)
    }

    @Test
    fun hideClearsTheSurface() {
        dragTo(300f)

        view.hideCover()
        drain()

        assertEquals(CoverActionState.HIDE, thread.currentState())
        assertFalse(covered(frame, height - 1))
    }

    @Test
    fun roomBackgroundsWaitForHideOrReset() {
        val drawer = view.mSwipeCoverDrawer
        dragTo(300f)
        view.prevBackground(red)
        view.nextBackground(blue)
        // During SCROLL new pictures are held back; hideCover applies them before it returns, as
        // the asserts right after it show with no drain.
        assertNull(drawer.mPrevBitmap)
        assertNull(drawer.mNextBitmap)

        view.hideCover()
        assertSame(red, drawer.mPrevBitmap)
        assertSame(blue, drawer.mNextBitmap)

        view.nextBackground(red)
        assertSame(red, drawer.mNextBitmap)
    }

    @Test
    fun flingSpeedCoversTheRestWithin100MillisOrFollowsAFasterFinger() {
        val drawer = view.mSwipeCoverDrawer
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        val speed = CoverDrawThread::class.java.getDeclaredField("autoSlideVelocity").apply { isAccessible = true }
        fun fling(positionY: Float, direction: Int, velocity: Int): Any? {
            drawer.drawCover(canvas, CoverPosInfo(positionY, direction))
            thread.autoSlideDraw(false, drawer, velocity, direction)
            return speed.get(thread)
        }
        // 400 px left to the top edge over 100 ms is 4 px/ms, faster than 1000 px/s (1 px/ms), so
        // 4 wins; at -6000 px/s the finger's 6 px/ms is faster, and its sign is dropped.
        assertEquals(4f, fling(400f, DIRECTION_TO_TOP, 1000))
        assertEquals(6f, fling(400f, DIRECTION_TO_TOP, -6000))
        // Toward the bottom the distance left is height minus (height - 400), again 400 px and 4
        // px/ms.
        assertEquals(4f, fling(height - 400f, DIRECTION_TO_BOTTOM, 1000))

        // The reset's example: height 300, position 240, DIRECTION_TO_TOP give 0.5 px/ms.
        drawer.setWidthHeight(width, 300)
        drawer.drawCover(canvas, CoverPosInfo(240f, DIRECTION_TO_TOP))
        thread.autoSlideDraw(true, drawer, 0, DIRECTION_TO_TOP)
        // The 60 px from 240 back to 300 at 0.5 px/ms take 120 ms.
        assertEquals(0.5f, speed.get(thread))
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    fun cropKeepsTheWindowsAspect() {
        val drawer = view.mSwipeCoverDrawer
        drawer.drawCover(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), CoverPosInfo(0f, DIRECTION_TO_TOP))

        // The qualifiers give a 1080x1920 px window, aspect 0.5625. A 1080x1080 picture keeps its
        // full height and a width of 607.5, centred from 236 to 843; a 1080x2400 picture keeps its
        // width and a height of 1920, centred from 240 to 2160.
        assertEquals(Rect(236, 0, 843, 1080), drawer.windowCropRect(1080, 1080))
        assertEquals(Rect(0, 240, 1080, 2160), drawer.windowCropRect(1080, 2400))
    }

    @Test
    fun fingerMovesAreIgnoredDuringFlingAndReset() {
        for (state in listOf(CoverActionState.FLING, CoverActionState.RESET)) {
            thread.setCoverState(state)
            view.scrollSlide(CoverPosInfo(200f, DIRECTION_TO_TOP))
            drain()
            assertEquals(state, thread.currentState())
        }
    }
}
