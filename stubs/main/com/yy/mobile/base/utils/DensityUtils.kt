// Stand-in for the maker's density utility (not available here): converts with the display's
// density.
package com.yy.mobile.base.utils

import android.content.res.Resources

object DensityUtils {
    fun dp2px(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
