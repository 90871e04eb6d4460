// Stand-in for the maker's logging utility (not available here): printf-style messages written
// to android.util.Log.
package com.yy.mobile.util.log

import android.util.Log

object MLog {
    fun info(tag: String, format: String, vararg args: Any?) {
        Log.i(tag, format(format, args))
    }

    fun debug(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, format(format, args))
    }

    fun error(tag: String, format: String, vararg args: Any?) {
        Log.e(tag, format(format, args))
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    private fun format(format: String, args: Array<out Any?>): String =
        if (args.isEmpty()) format else String.format(format, *args)
}
