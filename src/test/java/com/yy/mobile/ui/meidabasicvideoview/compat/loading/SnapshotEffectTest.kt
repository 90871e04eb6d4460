/*
 * Checks SnapshotEffect through the AudienceLoadingEffect interface on Robolectric activities.
 * Each test builds a loading screen with loadingScreen, a FrameLayout root holding an ImageView
 * that starts GONE. It then calls startLoading or stopLoading and inspects the image view and the
 * root's background. Snapshot loads finish later, so awaitDrawable pumps the main looper until the
 * image shows something other than the default-background placeholder.
 */
package com.yy.mobile.ui.meidabasicvideoview.compat.loading

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SnapshotEffectTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val effect: AudienceLoadingEffect = SnapshotEffect()
    private lateinit var root: FrameLayout
    private lateinit var image: ImageView
    /** The colour of live_room_loading_bg. */
    private val defaultBackground = Color.rgb(0x1c, 0x1f, 0x2b)

    /**
     * The default argument creates and sets up a new activity; passing a controller lets a test
     * build the screen on an activity that is already destroyed.
     */
    private fun loadingScreen(controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()) {
        val activity = controller.get()
        root = FrameLayout(activity)
        image = ImageView(activity).apply { visibility = View.GONE }
        root.addView(image)
        activity.setContentView(root)
    }

    /**
     * Reads the top-left pixel and expects a BitmapDrawable; the snapshot and the default
     * background are both compared this way.
     */
    private fun pixel(drawable: Drawable?) = (drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    private fun snapshotFile(): String {
        val file = folder.newFile("snapshot.png")
        // A solid red 40x30 PNG in the rule's temporary folder, which the rule deletes after each
        // test.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    @Test
    fun readyDrawableIsShown() {
        loadingScreen()
        val drawable = ColorDrawable(Color.BLUE)

        effect.startLoading(root, image, "http://snapshot", drawable)

        assertEquals(View.VISIBLE, image.visibility)
        assertSame(drawable, image.drawable)
    }

    /** Waits until the snapshot replaces the default background shown as its placeholder. */
    private fun awaitDrawable() {
        val deadline = System.currentTimeMillis() + 10_000
        // Gives up after 10 s without failing; a load that never arrives then fails the assertions
        // that follow.
        while ((image.drawable == null || pixel(image.drawable) == defaultBackground) &&
                System.currentTimeMillis() < deadline) {
            // idle() runs what was posted to the main looper; the sleep gives any background work
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun snapshotIsLoadedIntoTheImageView() {
        loadingScreen()

        effect.startLoading(root, image, snapshotFile(), null)
        awaitDrawable()

        assertEquals(View.VISIBLE, image.visibility)
        assertEquals(Color.RED, pixel(image.drawable))
        assertNull(root.background)
    }

    @Test
    fun destroyedActivityLoadsNothing() {
        val snapshot = snapshotFile()
        // setup().destroy() runs the activity all the way to destroyed before the screen is built
        // on it.
        loadingScreen(Robolectric.buildActivity(Activity::class.java).setup().destroy())
        val destroyedImage = image
        effect.startLoading(root, image, snapshot, null)

        // The same load for a live screen: once it arrives, one started for the destroyed
        // screen would have arrived with it.
        loadingScreen()
        effect.startLoading(root, image, snapshot, null)
        awaitDrawable()

        assertNull(destroyedImage.drawable)
    }

    @Test
    fun emptyOrNullSnapshotShowsTheDefaultBackground() {
        // Both inputs must give the same result; a fresh screen is built for each.
        for (snapshot in listOf("", null)) {
            loadingScreen()

            effect.startLoading(root, image, snapshot, null)

            assertEquals(defaultBackground, pixel(root.background))
        }
    }

    @Test
    fun stopHidesTheImageAndKeepsTheBackground() {
        loadingScreen()
        // An empty snapshot gives the default background, so there is a background to compare
        // after stopping.
        effect.startLoading(root, image, "", null)
        val background = root.background

        effect.stopLoading(root, image, "")

        assertEquals(View.GONE, image.visibility)
        // The same object, so stopLoading neither replaces nor clears the root's background.
        assertSame(background, root.background)
    }
}
