/*
 * Shows the loading image for the audience loading view. A drawable passed in by the caller is
 * used first. Otherwise a non-empty snapshot URL is loaded with Glide, centre-cropped and blurred,
 * into the image view. If there is no usable input, the root view gets the loading background
 * instead. startLoading makes the image view visible and stopLoading sets it to GONE, so the two
 * calls are meant to be used as a pair.
 */
package com.yy.mobile.ui.meidabasicvideoview.compat.loading

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.unionyy.mobile.spdt.annotation.HEYTAP
import com.unionyy.mobile.spdt.annotation.MEIPAI
import com.unionyy.mobile.spdt.annotation.SpdtActual
import com.unionyy.mobile.spdt.annotation.VIVO
import com.yy.mobile.plugin.pluginunionlive.R
import com.yy.mobile.util.log.MLog

import jp.wasabeef.glide.transformations.BlurTransformation

@SpdtActual(values = [MEIPAI::class, HEYTAP::class, VIVO::class])
class SnapshotEffect : AudienceLoadingEffect {

    override fun startLoading(
        loadingRootView: View,
        loadingImageView: ImageView,
        snapshot: String?,
        loadingDrawable: Drawable?
    ) {
        // Visibility is written only when it differs, so repeated startLoading calls do not set it
        // again.
        if (loadingImageView.visibility != View.VISIBLE) {
            loadingImageView.visibility = View.VISIBLE
        }
        // A caller-supplied drawable wins over the snapshot URL, and in that case no Glide request
        // is made.
        if (loadingDrawable != null) {
            loadingImageView.setImageDrawable(loadingDrawable)
            MLog.debug("devuser", "drawable loading = $loadingDrawable")
        } else if (snapshot != null) {
            if (snapshot.isNotEmpty()) {
                MLog.debug("devuser", "drawable loading url  = $snapshot")
                val activity =
                    loadingRootView.context
                // The Glide load needs the context to be an Activity; for any other context
                // nothing is shown, and the root background is not set either.
                if (activity is Activity) {
                    // Activity.isDestroyed exists only from API 17, so on older versions the
                    // snapshot is never loaded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!activity.isDestroyed) {
                            Glide.with(activity).load(snapshot)
                                .placeholder(R.drawable.live_room_loading_bg)
                                .centerCrop()
                                .transform(BlurTransformation(10))
                                .into(object : SimpleTarget<Drawable>() {
                                    // While the blurred snapshot loads, the image view shows the
                                    // placeholder, which is the same loading background used on
                                    // the root view.
                                    override fun onLoadStarted(placeholder: Drawable?) {
                                        loadingImageView.setImageDrawable(placeholder)
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable,
                                        transition: Transition<in Drawable>?
                                    ) {
                                        loadingImageView.setImageDrawable(resource)
                                    }
                                })
                        }
                    }
                }
            } else {
                // An empty URL is handled the same as a null one.
                loadingRootView.setBackgroundResource(R.drawable.live_room_loading_bg)
            }
        } else {
            loadingRootView.setBackgroundResource(R.drawable.live_room_loading_bg)
        }
        MLog.info("AudienceLoadingEffect", "startLoading# snapshot = $snapshot loadingDrawable = $loadingDrawable")
    }

    /**
     * Only the image view is touched; the root view and the snapshot are not used here.
     */
    override fun stopLoading(loadingRootView: View, loadingImageView: ImageView, snapshot: String?) {
        if (loadingImageView.visibility != View.GONE) {
            loadingImageView.visibility = View.GONE
        }
    }
}
