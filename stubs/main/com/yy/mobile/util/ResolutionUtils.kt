// Stand-in for the maker's resolution utility (not available here): the context's display
// metrics, 0 without a context.
package com.yy.mobile.util

import android.content.Context

object ResolutionUtils {
    fun getScreenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

    fun getScreenHeight(context: Context?): Int = context?.resources?.displayMetrics?.heightPixels ?: 0
}
