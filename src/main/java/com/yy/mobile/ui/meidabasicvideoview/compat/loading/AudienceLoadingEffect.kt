package com.yy.mobile.ui.meidabasicvideoview.compat.loading

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

/**
 * What a live room's loading screen shows while the room loads; each app variant has its own.
 */
interface AudienceLoadingEffect {
    fun startLoading(loadingRootView: View, loadingImageView: ImageView, snapshot: String?, loadingDrawable: Drawable?)

    fun stopLoading(loadingRootView: View, loadingImageView: ImageView, snapshot: String?)
}
